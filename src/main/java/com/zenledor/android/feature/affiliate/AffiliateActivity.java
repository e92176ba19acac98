/*
 * Shows the affiliate screen, rendered from AffiliateViewModel's UiState. renderState() toggles
 * the loading, error, hidden and content views, then draws the landing, status or dashboard panel
 * chosen by the state's page kind. Clicks either call the ViewModel (refresh, apply, next history
 * page) or open site paths through the web-login dialog. Opening a site path sets a flag, kept
 * across saved instance state, so the state is fetched again when the activity resumes. The
 * earnings and section rows are rebuilt on every render, and link, code and referral values can be
 * copied or shared.
 */
package com.zenledor.android.feature.affiliate;

import app.deeplink.Destination;
import app.ui2.BaseActivity;
import app.util.TextFormatter;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenledor.android.R;
import com.zenledor.android.core.ui.ListRowView;
import com.zenledor.android.network.model.affiliate.AffiliateResponse;
import com.zenledor.android.network.model.affiliate.AffiliateSummaryDto;
import com.zenledor.android.utils.ToastHelper;

import container.AppContainer;

public class AffiliateActivity extends BaseActivity implements Destination.HasDestination {

    private AffiliateViewModel viewModel;
    private AffiliateHistoryAdapter adapter;
    /**
     * These top-level views are only shown or hidden by renderState(); their content is filled by
     * the per-page render methods.
     */
    private View contentView2;
    private View loadingView;
    private View errorView;
    private View hiddenView;
    private View landingView;
    private View statusView;
    private View dashboardView;
    /** Set when the site was opened, so the state is refreshed on return. */
    private boolean siteOpened;

    @Override
    protected boolean shouldPadContent() {
        return true;
    }

    @Override
    protected String getNavigationTitle() {
        return "profile";
    }

    @Override
    public Destination getDestination() {
        return Destination.forScreen(Destination.Screen.AFFILIATE);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_affiliate);

        Toolbar toolbar = findViewById(R.id.affiliate_toolbar);
        setupToolbar(toolbar, getString(R.string.affiliate_title));

        // The flag is restored from saved state, so returning from the site after the activity was
        // recreated still triggers a refresh.
        siteOpened = savedInstanceState != null
                && savedInstanceState.getBoolean(STATE_SITE_OPENED);

        contentView2 = findViewById(R.id.content_view);
        loadingView = findViewById(R.id.loading_view);
        errorView = findViewById(R.id.error_view);
        hiddenView = findViewById(R.id.hidden_view);
        landingView = findViewById(R.id.landing_view);
        statusView = findViewById(R.id.status_view);
        dashboardView = findViewById(R.id.dashboard_view);
        findViewById(R.id.error_retry_button).setOnClickListener(this::onRefreshClick);
        findViewById(R.id.landing_apply_button).setOnClickListener(this::onLandingApplyClick);
        findViewById(R.id.landing_apply_on_site).setOnClickListener(this::onApplyClick);
        findViewById(R.id.status_link_profile).setOnClickListener(this::onProfileClick);
        findViewById(R.id.guide_warning).setOnClickListener(this::onGuideClick);
        findViewById(R.id.history_retry).setOnClickListener(this::onRequestClick);

        adapter = new AffiliateHistoryAdapter();
        RecyclerView historyList = findViewById(R.id.history_list);
        historyList.setLayoutManager(new LinearLayoutManager(this));
        historyList.setItemAnimator(null);
        DividerItemDecoration divider = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        divider.setDrawable(ContextCompat.getDrawable(this, R.drawable.ui_item_divider));
        historyList.addItemDecoration(divider);
        historyList.setAdapter(adapter);

        // The ViewModel from ViewModelProvider is retained across configuration changes, so the
        // initial fetch runs only on first creation, not after recreation.
        viewModel = new ViewModelProvider(this).get(AffiliateViewModel.class);
        viewModel.getState().observe(this, this::renderState);
        if (savedInstanceState == null) {
            viewModel.refreshResponse();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag is cleared before refreshing, so each visit to the site causes exactly one
        // refresh on return.
        if (siteOpened) {
            siteOpened = false;
            viewModel.refreshResponse();
        }
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(STATE_SITE_OPENED, siteOpened);
    }

    private void onRefreshClick(View view) {
        viewModel.refreshResponse();
    }

    private void onLandingApplyClick(View view) {
        viewModel.submitApplication();
    }

    private void onApplyClick(View view) {
        // Same affiliate path as the profile link, with the apply query parameter added.
        openUrl("/profile/affiliate?apply=1");
    }

    private void onProfileClick(View view) {
        openUrl("/profile/affiliate");
    }

    private void onGuideClick(View view) {
        openUrl(AffiliateState.Tab.GUIDE.path);
    }

    private void onRequestClick(View view) {
        viewModel.loadNextPage();
    }

    private void onSectionClick(AffiliateState.Tab tab, View view) {
        openUrl(tab.path);
    }

    private void onRefCodeClick(AffiliateSummaryDto summary, View view) {
        copyToClipboard(summary.refCode);
    }

    private void onCodeClick(AffiliateResponse.Code code, View view) {
        copyToClipboard(code.code);
    }

    private void bindLinkRow(View row, @StringRes int labelRes, String url) {
        // A null or empty URL hides the whole row and attaches no listeners.
        boolean show = url != null && !url.isEmpty();
        row.setVisibility(show ? View.VISIBLE : View.GONE);
        if (!show) {
            return;
        }
        ((TextView) row.findViewById(R.id.link_label)).setText(labelRes);
        ((TextView) row.findViewById(R.id.link_value)).setText(url);
        // The listeners capture this render's URL; a later render replaces them with the new
        // value.
        row.findViewById(R.id.link_copy_button).setOnClickListener(v -> onCopyClick(url, v));
        row.findViewById(R.id.link_share_button).setOnClickListener(v -> onShareClick(url, v));
    }

    private void onCopyClick(String url, View view) {
        copyToClipboard(url);
    }

    private void onShareClick(String url, View view) {
        shareText(url);
    }

    private void openUrl(String path) {
        // The flag is set before the dialog opens, so onResume() refetches once the user comes
        // back.
        siteOpened = true;
        AppContainer.getInstance().getWebLoginRepository().showLoginDialog(this, path);
    }

    private void renderState(@NonNull AffiliateViewModel.UiState ui) {
        AffiliateState state = ui.state;
        AffiliateResponse response = ui.response;
        boolean hasResponse = response != null;
        // Loading and error follow their own flags and can be visible at the same time as content.
        // Hidden and content appear only once a response exists: for example, a first refresh with
        // no response shows only the loading view.
        loadingView.setVisibility(ui.refreshing ? View.VISIBLE : View.GONE);
        errorView.setVisibility(ui.failed ? View.VISIBLE : View.GONE);
        hiddenView.setVisibility(hasResponse && state.pageKind == AffiliateState.PageKind.HIDDEN
                ? View.VISIBLE : View.GONE);
        contentView2.setVisibility(hasResponse && state.pageKind != AffiliateState.PageKind.HIDDEN
                ? View.VISIBLE : View.GONE);
        landingView.setVisibility(state.pageKind == AffiliateState.PageKind.LANDING ? View.VISIBLE : View.GONE);
        statusView.setVisibility(state.pageKind == AffiliateState.PageKind.STATUS ? View.VISIBLE : View.GONE);
        dashboardView.setVisibility(state.pageKind == AffiliateState.PageKind.DASHBOARD ? View.VISIBLE : View.GONE);

        // HIDDEN and any other page kind fall to default and draw nothing beyond the visibility
        // changes above.
        switch (state.pageKind) {
            case LANDING -> renderLanding(state, ui.loadingMore);
            case STATUS -> renderStatus(state);
            case DASHBOARD -> renderDashboard(state, ui);
            default -> { }
        }

        if (ui.message != null) {
            // A non-null but empty message is shown as the generic error subtitle; any other text
            // is shown as given.
            new ToastHelper(this)
                    .showError(ui.message.isEmpty()
                            ? getString(R.string.affiliate_error_subtitle)
                            : ui.message);
            viewModel.republish();
        }
    }

    private void renderLanding(AffiliateState state, boolean applying) {
        // A rate that formats to an empty string hides its view instead of showing a blank line.
        setTextOrHide(R.id.landing_user_rate, TextFormatter.formatRate(state.userRate));
        setTextOrHide(R.id.landing_company_rate, TextFormatter.formatRate(state.companyRate));
        TextView applyButton = findViewById(R.id.landing_apply_button);
        // While ui.loadingMore is true, the button is disabled and its label blanked so the
        // progress indicator takes its place.
        applyButton.setEnabled(!applying);
        applyButton.setText(applying ? "" : getString(R.string.affiliate_landing_apply));
        findViewById(R.id.landing_apply_progress).setVisibility(applying ? View.VISIBLE : View.GONE);
    }

    private void renderStatus(AffiliateState state) {
        @StringRes int titleRes;
        @DrawableRes int iconRes;
        @ColorRes int tintRes;
        // REJECTED and SUSPENDED share the warning icon but use different tints; every other
        // reason, including pending, gets the pending title, icon and gray tint.
        switch (state.statusReason) {
            case REJECTED -> {
                titleRes = R.string.affiliate_status_rejected;
                iconRes = R.drawable.ui_ic_confirm_warning;
                tintRes = R.color.color_error;
            }
            case SUSPENDED -> {
                titleRes = R.string.affiliate_status_suspended;
                iconRes = R.drawable.ui_ic_confirm_warning;
                tintRes = R.color.color_banned;
            }
            default -> {
                titleRes = R.string.affiliate_status_pending;
                iconRes = R.drawable.ui_ic_pending;
                tintRes = R.color.color_gray_hint;
            }
        }
        ((TextView) findViewById(R.id.status_title)).setText(titleRes);
        ImageView status = findViewById(R.id.state_icon);
        status.setImageResource(iconRes);
        status.setColorFilter(ContextCompat.getColor(this, tintRes));

        TextView reason = findViewById(R.id.status_reason);
        // The reason line appears only when the text is non-blank after trimming, and the trimmed
        // text is put into the format string.
        boolean hasReason = state.rejectReason != null && !state.rejectReason.trim().isEmpty();
        reason.setVisibility(hasReason ? View.VISIBLE : View.GONE);
        if (hasReason) {
            reason.setText(getString(R.string.affiliate_status_reason, state.rejectReason.trim()));
        }
    }

    private void renderDashboard(AffiliateState state, @NonNull AffiliateViewModel.UiState ui) {
        AffiliateResponse response = ui.response;
        // A missing response or summary is replaced by a fresh default DTO, so the bindings below
        // read its default fields instead of a null object.
        AffiliateSummaryDto summary = response == null || response.summary == null
                ? new AffiliateSummaryDto() : response.summary;
        findViewById(R.id.guide_warning)
                .setVisibility(state.mustReadGuide ? View.VISIBLE : View.GONE);
        bindLinkRow(findViewById(R.id.link_referral), R.string.affiliate_referral_title, summary.link);
        bindLinkRow(findViewById(R.id.link_vip), R.string.affiliate_vip_title, summary.vipLink);
        TextView refCode = findViewById(R.id.ref_code_value);
        ((View) refCode.getParent()).setVisibility(summary.refCode.isEmpty() ? View.GONE : View.VISIBLE);
        refCode.setText(getString(R.string.affiliate_ref_code_value, summary.refCode));
        refCode.setOnClickListener(v -> onRefCodeClick(summary, v));

        bindStat(R.id.stat_clicks, R.string.affiliate_stat_clicks, summary.clicks30);
        bindStat(R.id.stat_unique, R.string.affiliate_stat_unique, summary.unique30);
        bindStat(R.id.stat_referred, R.string.affiliate_stat_referred, summary.referred);
        bindStat(R.id.stat_purchases, R.string.affiliate_stat_purchases, summary.purchases);

        renderEarnings(state.company, summary);
        ((AffiliateChartView) findViewById(R.id.chart)).setDays(summary.chart);

        View codeCard = findViewById(R.id.code_card);
        AffiliateResponse.Code code = response == null ? null : response.code;
        boolean hasCode = code != null && code.code != null;
        // The card is visible only for a company account that has a code, but the row is bound
        // whenever a code exists.
        codeCard.setVisibility(state.company && hasCode ? View.VISIBLE : View.GONE);
        if (hasCode) {
            ListRowView codeRow = findViewById(R.id.code_row);
            codeRow.setTitle(code.code);
            codeRow.setSub(getString(R.string.affiliate_code_discount,
                    TextFormatter.formatPercent(code.percent)));
            codeRow.setOnClickListener(v -> onCodeClick(code, v));
        }

        adapter.submitItems(ui.items);
        boolean hasItems = !ui.items.isEmpty();
        // The empty message appears only when there are no items and no page is loading, so it
        // does not flash during the first load.
        findViewById(R.id.history_empty).setVisibility(!hasItems && !ui.loadingMore
                ? View.VISIBLE : View.GONE);
        findViewById(R.id.history_footer)
                .setVisibility(ui.hasMore || (ui.loadingMore && !hasItems)
                        ? View.VISIBLE : View.GONE);
        // INVISIBLE keeps the retry button's space while the progress indicator shows in its place
        // during loading.
        findViewById(R.id.history_retry).setVisibility(ui.loadingMore ? View.INVISIBLE : View.VISIBLE);
        findViewById(R.id.history_progress).setVisibility(ui.loadingMore ? View.VISIBLE : View.GONE);
        renderSections(state);
    }

    private void renderEarnings(boolean company, @NonNull AffiliateSummaryDto summary) {
        // The container is emptied first, so the rows do not pile up across renders.
        LinearLayout container = findViewById(R.id.earnings_container);
        container.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(this);
        if (company) {
            addStatRow(inflater, container, getString(R.string.affiliate_stat_balance),
                    formatMoney(summary.balance));
            addStatRow(inflater, container, getString(R.string.affiliate_stat_earned),
                    formatMoney(summary.earned));
            addStatRow(inflater, container, getString(R.string.affiliate_stat_paid_out),
                    formatMoney(summary.paidOut));
        }
        // Non-company accounts always get the days row; company accounts get it only when
        // daysEarned is above 0. For example, a company with 0 days shows just balance, earned and
        // paid out.
        if (!company || summary.daysEarned > 0) {
            addStatRow(inflater, container, getString(R.string.affiliate_stat_days),
                    TextFormatter.format(summary.daysEarned));
        }
    }

    private static void addStatRow(LayoutInflater inflater, LinearLayout container,
                                   String label, String value) {
        // The row is inflated with attachToRoot false so that it can be added explicitly with the
        // container's layout params.
        ListRowView row = (ListRowView) inflater.inflate(R.layout.item_affiliate_stat, container, false);
        row.setTitle(label);
        ((TextView) row.findViewById(R.id.earnings_row_value)).setText(value);
        container.addView(row);
    }

    private void renderSections(AffiliateState state) {
        LinearLayout sections = findViewById(R.id.sections_container);
        // The rows are rebuilt in the order of state.tabs each time, so removed tabs disappear on
        // the next render.
        sections.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(this);
        for (AffiliateState.Tab tab : state.tabs) {
            ListRowView row = (ListRowView) inflater.inflate(R.layout.item_affiliate_section, sections, false);
            row.setTitle(getString(titleResFor(tab)));
            ((android.widget.ImageView) row.findViewById(R.id.row_icon)).setImageResource(iconResFor(tab));
            row.setOnClickListener(v -> onSectionClick(tab, v));
            sections.addView(row);
        }
    }

    private static int titleResFor(AffiliateState.Tab tab) {
        return switch (tab) {
            case CODES -> R.string.affiliate_tab_codes;
            case PAYOUTS -> R.string.affiliate_tab_payouts;
            case REQUEST_EARN -> R.string.affiliate_tab_request_earn;
            // Any tab other than CODES, PAYOUTS and REQUEST_EARN, GUIDE included, maps to the
            // guide title; iconResFor follows the same mapping.
            default -> R.string.affiliate_tab_guide;
        };
    }

    @DrawableRes
    private static int iconResFor(AffiliateState.Tab tab) {
        return switch (tab) {
            case CODES -> R.drawable.ui_ic_pricetags;
            case PAYOUTS -> R.drawable.ui_ic_money;
            case REQUEST_EARN -> R.drawable.ui_ic_pencil;
            default -> R.drawable.ui_ic_book;
        };
    }

    /**
     * rootId names an included stat layout that holds both the stat_value and stat_label children.
     */
    private void bindStat(@IdRes int rootId, @StringRes int label, int value) {
        View root = findViewById(rootId);
        ((TextView) root.findViewById(R.id.stat_value)).setText(TextFormatter.format(value));
        ((TextView) root.findViewById(R.id.stat_label)).setText(label);
    }

    private void setTextOrHide(@IdRes int viewId, String value) {
        TextView view = findViewById(viewId);
        view.setText(value);
        // The text is set even when it is empty, and then the view is hidden.
        view.setVisibility(value.isEmpty() ? View.GONE : View.VISIBLE);
    }

    private String formatMoney(@Nullable Long cents) {
        // A null amount is formatted as 0 rather than hiding the row.
        return getString(R.string.affiliate_money, TextFormatter.format(cents == null ? 0 : cents));
    }

    private void copyToClipboard(String text) {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        // Without a clipboard service nothing is copied and no toast appears.
        if (clipboard != null) {
            clipboard.setPrimaryClip(ClipData.newPlainText("affiliate", text));
            Toast.makeText(getApplicationContext(), R.string.toast_copied, Toast.LENGTH_SHORT).show();
        }
    }

    private void shareText(String text) {
        // The raw text is wrapped in the share template, and a chooser lets the user pick the
        // target app.
        Intent send = new Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, getString(R.string.affiliate_share_text, text));
        startActivity(Intent.createChooser(send, getString(R.string.affiliate_share_title)));
    }

    /**
     * Bundle key for siteOpened in saved instance state.
     */
    private static final String STATE_SITE_OPENED = "affiliate_site_opened";
}
