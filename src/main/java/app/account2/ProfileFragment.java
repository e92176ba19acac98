/*
 * Shows the profile screen: an account card, quick-access rows with counts, and a sectioned menu
 * built by MenuBuilder. onViewCreated wires the views and observes three LiveData values from
 * ProfileViewModel. Each change is stored in a field and redrawn through refreshUi or
 * updateCountTexts, which return early while no view exists. onResume asks the view model and the
 * watch repository to refresh. Clicks route through openMenuKind, and guarded destinations go
 * through authGate, invalidating the profile cache before the target activity starts.
 */
package app.account2;

import app.account.LogoutHelper;
import app.deeplink.Destination;
import app.deeplink.LoginLauncher;
import app.deeplink.Navigator;
import entitlements.Entitlements;
import app.header.HeaderHelper;
import app.session.SessionManager;
import app.ui2.MessageDialog;
import app.ui2.Reloadable;
import app.util.TextFormatter;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.zenledor.android.ProfileActivity;
import com.zenledor.android.R;
import com.zenledor.android.ReportsActivity;
import com.zenledor.android.SettingsActivity;
import com.zenledor.android.core.config.AppSettings;
import com.zenledor.android.core.config.HiddenRow;
import com.zenledor.android.core.ui.MainHeader;
import com.zenledor.android.feature.affiliate.AffiliateActivity;
import com.zenledor.android.feature.devices.DevicesActivity;
import com.zenledor.android.feature.downloads.DownloadsActivity;
import com.zenledor.android.feature.favorites.FavoritesActivity;
import com.zenledor.android.feature.gifts.FreeGiftsActivity;
import com.zenledor.android.feature.support.SupportActivity;
import com.zenledor.android.lists.ContinueWatchingActivity;
import com.zenledor.android.lists.WatchHistoryActivity;
import com.zenledor.android.network.model.profile.ProfileSummary;
import com.zenledor.android.utils.ToastHelper;

import container.AppContainer;

import java.util.List;
import java.util.Set;

public class ProfileFragment extends Fragment implements Reloadable {
    private final LoginLauncher authGate = new LoginLauncher(this);
    private ProfileViewModel viewModel;
    private SessionManager authState;
    private AppSettings settings;
    private SubscriptionCard menuAdapter;
    private View rootView;
    private ProfileSummary summary;
    /**
     * Fingerprint of the inputs the current menu was built from; null forces the next rebuildMenu
     * to build.
     */
    private String lastRenderKey;
    /**
     * -1 means the count is not known yet and is shown as a placeholder in updateCountTexts.
     */
    private int continueCount = -1;
    private int downloadCount = -1;

    /**
     * Title and icon for each menu kind; DEFAULT carries the rate title and icon.
     */
    private enum MenuRowStyle {
        CONTINUE(R.string.menu_continue, R.drawable.nav_continue),
        HISTORY(R.string.menu_history, R.drawable.nav_history),
        PAYMENTS(R.string.tab_purchases, R.drawable.nav_purchases),
        DEVICES(R.string.devices_title, R.drawable.nav_devices),
        AFFILIATE(R.string.profile_affiliate, R.drawable.nav_affiliate),
        ACCOUNT(R.string.profile_account_details, R.drawable.nav_account),
        REQUEST(R.string.profile_request_movie, R.drawable.nav_request),
        REPORTS(R.string.profile_reports, R.drawable.nav_reports),
        SUPPORT(R.string.profile_help_support, R.drawable.nav_support),
        SETTINGS(R.string.profile_settings, R.drawable.nav_settings),
        DEFAULT(R.string.profile_rate, R.drawable.nav_rate);

        final int titleRes;
        final int iconRes;

        MenuRowStyle(int titleRes, int iconRes) {
            this.titleRes = titleRes;
            this.iconRes = iconRes;
        }

        /**
         * RATE has no case and falls to DEFAULT, as would any kind not listed.
         */
        static MenuRowStyle styleFor(MenuBuilder.MenuKind kind) {
            switch (kind) {
                case CONTINUE:
                    return CONTINUE;
                case HISTORY:
                    return HISTORY;
                case PAYMENTS:
                    return PAYMENTS;
                case DEVICES:
                    return DEVICES;
                case AFFILIATE:
                    return AFFILIATE;
                case ACCOUNT:
                    return ACCOUNT;
                case REQUEST:
                    return REQUEST;
                case REPORTS:
                    return REPORTS;
                case SUPPORT:
                    return SUPPORT;
                case SETTINGS:
                    return SETTINGS;
                default:
                    return DEFAULT;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
        return inflater.inflate(R.layout.fragment_profile_root, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A null rootView marks that no view exists, which refreshUi, updateCountTexts and reload
        // check before touching views.
        rootView = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every return to the screen; refresh is a no-op while a request is pending.
        // refreshUi redraws with the current login state, which may have changed while away.
        viewModel.refresh();
        AppContainer.getInstance().getWatchRepository().refresh(false);
        refreshUi();
    }

    @Override
    public void onViewCreated(View view, Bundle state) {
        super.onViewCreated(view, state);
        // Must be set before setupMenuRows, which looks rows up through rootView.
        rootView = view;
        menuAdapter = new SubscriptionCard(view, AppContainer.getInstance().getAuthStore());
        // A new view has an empty menu container, so the render key is reset to force a rebuild.
        lastRenderKey = null;
        authState = AppContainer.getInstance().getAuthStore();
        settings = AppContainer.getInstance().getAppSettings();
        // Scoped to this fragment, so the view model outlives view recreation; its constructor
        // seeds the summary from the cache.
        viewModel = new ViewModelProvider(this).get(ProfileViewModel.class);
        MainHeader header = view.findViewById(R.id.mainTopBar);
        header.setTitle(R.string.page_title);
        HeaderHelper.attach(this, header);
        view.findViewById(R.id.btnEditProfile).setOnClickListener(v -> openProfileSettings(v));
        view.findViewById(R.id.btnRefresh).setOnClickListener(v -> onRefreshClicked(v));
        view.findViewById(R.id.freeOfferContent).setOnClickListener(v -> openFreeGifts(v));
        view.findViewById(R.id.btnGoogleLogin).setOnClickListener(v -> onLoginClicked(v));
        view.findViewById(R.id.btnInstagram).setOnClickListener(v -> onInstagramClicked(v));
        view.findViewById(R.id.btnShare).setOnClickListener(v -> shareApp(v));
        ((TextView) view.findViewById(R.id.tvVersion)).setText(getString(R.string.profile_version, TextFormatter.formatVersion("1.2.0")));
        setupMenuRows();
        // Bound to the view lifecycle, so these callbacks stop when the view is destroyed.
        viewModel.getSummary().observe(getViewLifecycleOwner(), summary1 -> onSummaryChanged(summary1));
        viewModel.getContinueCount().observe(getViewLifecycleOwner(), count -> onContinueCountChanged(count));
        viewModel.getDownloadCount().observe(getViewLifecycleOwner(), count -> onDownloadCountChanged(count));
    }

    private void setupMenuRows() {
        setupRow(R.id.profileFavorites, R.drawable.nav_favorites, R.string.profile_fav, view -> openFavorites(view));
        setupRow(R.id.profileContinueWatching, R.drawable.ic_quick_continue, R.string.profile_quick_continue, view -> openContinueWatching(view));
        setupRow(R.id.profileDownloads, R.drawable.ic_quick_downloads, R.string.menu_download, view -> openDownloads(view));
        setupRow(R.id.profileDevices, R.drawable.ic_quick_devices, R.string.profile_quick_devices, view -> openDevices(view));
        Entitlements dataSaver = AppContainer.getInstance().getEntitlements();
        // DOWNLOADS controls the downloads row and its spacer together; ACCOUNT_EDIT controls the
        // devices row, the same feature MenuBuilder uses for DEVICES and ACCOUNT.
        int downloadsVisibility = dataSaver.isEnabled(Entitlements.Feature.DOWNLOADS) ? View.VISIBLE : View.GONE;
        rootView.findViewById(R.id.profileDevices).setVisibility(
                dataSaver.isEnabled(Entitlements.Feature.ACCOUNT_EDIT) ? View.VISIBLE : View.GONE);
        rootView.findViewById(R.id.profileDownloads).setVisibility(downloadsVisibility);
        rootView.findViewById(R.id.profileDownloadsSpacer).setVisibility(downloadsVisibility);
    }

    private void openContinueWatching(View view) {
        startActivityFor(ContinueWatchingActivity.class);
    }

    private void openDownloads(View view) {
        startActivity(DownloadsActivity.createIntent(requireContext()));
    }

    private void openDevices(View view) {
        openGuardedActivity(DevicesActivity.class);
    }

    private void openFavorites(View view) {
        openGuardedActivity(FavoritesActivity.class);
    }

    private void openFreeGifts(View view) {
        openGuardedActivity(FreeGiftsActivity.class);
    }

    private void onLoginClicked(View view) {
        showLoginDialog();
    }

    private void onInstagramClicked(View view) {
        openInstagram();
    }

    /**
     * Opens the URL from settings; refreshUi hides this button when that URL is empty.
     */
    private void shareApp(View view) {
        Navigator.openUrl(requireContext(), settings.getTelegramUrl());
    }

    private void onSummaryChanged(ProfileSummary summary1) {
        summary = summary1;
        refreshUi();
    }

    private void onContinueCountChanged(Integer count) {
        // A null value is treated as unknown, giving the placeholder text.
        continueCount = count == null ? -1 : count;
        updateCountTexts();
    }

    private void onDownloadCountChanged(Integer count) {
        downloadCount = count == null ? -1 : count;
        updateCountTexts();
    }

    private void showLoginDialog() {
        MessageDialog.showMessage(requireActivity(), R.drawable.bottom_purchases, R.string.profile_login_messages, R.string.profile_login_message_message, R.string.menu_purchases, () -> onLoginDialogConfirmed());
    }

    private void onLoginDialogConfirmed() {
        // The dialog callback may run after the fragment is detached, when requireActivity would
        // throw.
        if (!isAdded()) {
            return;
        }
        LogoutHelper.logout(requireActivity());
    }

    private void onRefreshClicked(View view) {
        refreshSession();
    }

    /**
     * The cache is invalidated only for a logged-in user; the plans screen opens either way.
     */
    private void refreshSession() {
        if (authState.isLoggedIn()) {
            AppContainer.getInstance().getProfileCache().invalidate();
        }
        Navigator.openPlans(requireContext());
    }

    private void onMenuItemClicked(MenuBuilder.MenuItem2 item, View view) {
        openMenuKind(item.kind);
    }

    /**
     * Kinds that set target fall through to startActivityFor; the others navigate themselves and
     * return. PAYMENTS invalidates the cache so the purchase count is fetched again when onResume
     * calls refresh.
     */
    private void openMenuKind(MenuBuilder.MenuKind kind) {
        Class target;
        switch (kind) {
            case CONTINUE:
                target = ContinueWatchingActivity.class;
                break;
            case HISTORY:
                target = WatchHistoryActivity.class;
                break;
            case PAYMENTS:
                AppContainer.getInstance().getProfileCache().invalidate();
                Navigator.openPurchases(requireContext());
                return;
            case DEVICES:
                openGuardedActivity(DevicesActivity.class);
                return;
            case AFFILIATE:
                openGuardedActivity(AffiliateActivity.class);
                return;
            case ACCOUNT:
                target = ProfileActivity.class;
                break;
            case REQUEST:
                ContactDialog.show(requireActivity());
                return;
            case REPORTS:
                target = ReportsActivity.class;
                break;
            case SUPPORT:
                openSupportGuarded();
                return;
            case SETTINGS:
                target = SettingsActivity.class;
                break;
            case RATE:
                Navigator.openPlayStore(requireContext(), requireContext().getPackageName());
                return;
            default:
                return;
        }
        startActivityFor(target);
    }

    private void openProfileSettings(View view) {
        Navigator.openReturnTarget(requireActivity(), Destination.forScreen(Destination.Screen.PROFILE));
    }

    private void openSupportGuarded() {
        // Support opens only through authGate; openSupportAfterSignIn is the continuation it runs.
        authGate.launch(Destination.forScreen(Destination.Screen.SUPPORT).withAction("open"), this::openSupportAfterSignIn);
    }

    private void openSupportAfterSignIn() {
        AppContainer.getInstance().getProfileCache().invalidate();
        startActivityFor(SupportActivity.class);
    }

    /**
     * Tries the app with that package first and falls back to opening the URL through Navigator
     * when no activity can handle the intent.
     */
    private void openInstagram() {
        String url = SocialLinks.orDefault(settings.getInstagramUrl());
        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url)).setPackage("com.instagram.android");
        if (intent.resolveActivity(requireContext().getPackageManager()) != null) {
            startActivity(intent);
        } else {
            Navigator.openUrl(requireContext(), url);
        }
    }

    /**
     * When logged out, shows an error toast and still hands off to authGate. The continuation
     * invalidates the profile cache and then starts the target.
     */
    private void openGuardedActivity(Class target) {
        if (!authState.isLoggedIn()) {
            new ToastHelper(requireContext()).showError(getString(R.string.subscription_guard));
        }
        authGate.launch(Destination.forScreen(Destination.Screen.PROFILE).withAction("open"), () -> openAfterSignIn(target));
    }

    private void openAfterSignIn(Class target) {
        AppContainer.getInstance().getProfileCache().invalidate();
        startActivityFor(target);
    }

    private void startActivityFor(Class target) {
        Navigator.startActivityClass(requireContext(), target);
    }

    /**
     * Draws the account card, counts and menu, then sets visibilities. The free offer row needs a
     * login, a loaded summary and freeOffer set.
     */
    private void refreshUi() {
        if (rootView == null) {
            return;
        }
        boolean loggedIn = authState.isLoggedIn();
        menuAdapter.bindAccountInfo(loggedIn);
        menuAdapter.bind(summary, loggedIn, AppContainer.getInstance().getEntitlements().isEnabled(Entitlements.Feature.PURCHASE));
        updateCountTexts();
        rebuildMenu(loggedIn);
        rootView.findViewById(R.id.btnGoogleLogin).setVisibility(loggedIn ? View.VISIBLE : View.GONE);
        rootView.findViewById(R.id.profileLoggedIn).setVisibility(loggedIn ? View.VISIBLE : View.GONE);
        rootView.findViewById(R.id.freeOfferContent).setVisibility(loggedIn && summary != null && summary.freeOffer() ? View.VISIBLE : View.GONE);
        rootView.findViewById(R.id.btnShare).setVisibility(settings.getTelegramUrl().isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * Without a summary the menu is built with zero counts and no affiliate row.
     */
    private void rebuildMenu(boolean loggedIn) {
        int payments = 0;
        int supportUnread = 0;
        boolean affiliateLive = false;
        if (summary != null) {
            payments = summary.counts().payments;
            supportUnread = summary.counts().supportUnread;
            affiliateLive = summary.affiliateLive();
        }
        Set<HiddenRow> hidden = settings.getHiddenRows();
        // Skip rebuilding the menu when nothing it depends on has changed
        String key = loggedIn + ":" + payments + ":" + supportUnread + ":" + affiliateLive + ":" + hidden;
        // Entitlements are not part of the key, so a change in entitlements alone leaves the menu
        // as it is until another input changes. For example, logged in with 3 payments, 0 unread
        // and affiliate off gives a key starting "true:3:0:false:".
        if (key.equals(lastRenderKey)) {
            return;
        }
        lastRenderKey = key;
        LinearLayout sections = rootView.findViewById(R.id.containerProfileMenuSections);
        // Clearing first makes a rebuild replace the old sections instead of appending to them.
        sections.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(requireContext());
        for (MenuBuilder.MenuSection section : (List<MenuBuilder.MenuSection>) MenuBuilder.buildMenu(loggedIn, payments, supportUnread, affiliateLive, hidden, AppContainer.getInstance().getEntitlements())) {
            // Each section inflates its own view, and its rows go into that view's item container.
            View sectionView = inflater.inflate(R.layout.item_history_date, sections, false);
            ((TextView) sectionView.findViewById(R.id.sectionTitle)).setText(section.titleRes);
            LinearLayout items = sectionView.findViewById(R.id.containerMenuItems);
            for (MenuBuilder.MenuItem2 item : (List<MenuBuilder.MenuItem2>) section.items) {
                items.addView(createMenuRow(inflater, items, item));
            }
            sections.addView(sectionView);
        }
    }

    private View createMenuRow(LayoutInflater inflater, ViewGroup parent, MenuBuilder.MenuItem2 item) {
        View row = inflater.inflate(R.layout.item_demo_header, parent, false);
        MenuRowStyle style = MenuRowStyle.styleFor(item.kind);
        ((ImageView) row.findViewById(R.id.menuIcon)).setImageResource(style.iconRes);
        ((TextView) row.findViewById(R.id.profileMenuTitle)).setText(style.titleRes);
        TextView count = row.findViewById(R.id.menuBadge);
        // Counts of zero or below hide the badge; the text is still set.
        count.setVisibility(item.count <= 0 ? View.GONE : View.VISIBLE);
        count.setText(TextFormatter.formatCount(item.count));
        row.setOnClickListener(v -> onMenuItemClicked(item, v));
        return row;
    }

    /**
     * Favorites and devices need a summary and a login; continue and downloads pass true, so they
     * show counts even when logged out.
     */
    private void updateCountTexts() {
        if (rootView == null) {
            return;
        }
        boolean loggedIn = authState.isLoggedIn();
        ProfileSummary.Counts counts = summary == null ? null : summary.counts();
        setCountText(R.id.profileFavorites, counts == null ? null : TextFormatter.formatCount(counts.favorites), loggedIn);
        setCountText(R.id.profileContinueWatching, continueCount < 0 ? null : TextFormatter.formatCount(continueCount), true);
        setCountText(R.id.profileDownloads, downloadCount < 0 ? null : TextFormatter.formatCount(downloadCount), true);
        // Devices shows active and maximum slots through the devices_slots string resource.
        setCountText(R.id.profileDevices, counts == null ? null : getString(R.string.devices_slots, TextFormatter.formatCount(counts.devicesActive), TextFormatter.formatCount(counts.devicesMax)), loggedIn);
    }

    /**
     * When logged out the count shows a dash whatever the text is; when logged in with null text
     * it shows a three-dot placeholder, e.g. continueCount -1.
     */
    private void setCountText(int rowId, String text, boolean loggedIn) {
        TextView countView = rootView.findViewById(rowId).findViewById(R.id.rowCount);
        String display = !loggedIn ? "\u2013" : text;
        if (display == null) {
            display = "\u2022\u2022\u2022";
        }
        countView.setText(display);
    }

    private void setupRow(int rowId, int iconRes, int titleRes, View.OnClickListener click) {
        View row = rootView.findViewById(rowId);
        ((ImageView) row.findViewById(R.id.rowIcon)).setImageResource(iconRes);
        ((TextView) row.findViewById(R.id.rowTitle)).setText(titleRes);
        row.setOnClickListener(click);
    }

    @Override
    public void reload() {
        View view = rootView;
        if (view != null) {
            ((NestedScrollView) view.findViewById(R.id.screenContentScroll)).smoothScrollTo(0, 0);
        }
    }
}
