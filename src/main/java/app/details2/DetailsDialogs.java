/*
 * Three static popups for the details page, each first checking its own Entitlements feature
 * through AppContainer and returning silently when it is off. The share path builds a labelled
 * text from ItemDetails fields plus a share link, hands it to ShareUtils and records an analytics
 * event. The cast-tips path fills a DialogFactory dialog and wires its buttons, and the reports
 * path inflates a custom layout into a Snackbar. The private helpers are the click handlers, and
 * each dismisses its popup before doing anything else.
 */
package app.details2;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import app.ui2.DialogFactory;
import com.zenledor.android.R;
import com.zenledor.android.ReportsActivity;
import com.zenledor.android.core.analytics.AnalyticsEvents;
import com.zenledor.android.core.config.HiddenRow;
import com.zenledor.android.feature.devices.DevicesActivity;
import com.zenledor.android.utils.ShareUtils;
import com.google.android.material.snackbar.Snackbar;
import container.AppContainer;
import entitlements.Entitlements;

// Share, cast-tips and reports popups for the details page. Each one returns
// early when its feature is not enabled.
public abstract class DetailsDialogs {

    /**
     * Builds a share text from the item's fields and the share link, hands it to
     * the ActionSheet and records the share event. Labels depend on whether the
     * item is a series.
     */
    public static void showShareDialog(Activity activity, ItemDetails item) {
        if (!AppContainer.getInstance().getEntitlements().isEnabled(Entitlements.Feature.SHARE)) {
            return;
        }
        boolean isSeries = item.isTvSeries();
        // The link is built from the configured share host, the series flag and the item id, and
        // becomes the value of the final line.
        String shareLink = ShareLinks.buildShareUrl(
                AppContainer.getInstance().getAppSettings().getShareHost(),
                isSeries,
                item.id
        );
        // Each addLine pairs a localized label with an item field; the series flag only switches
        // which label string is used, never which field is read.
        String text = new LineBuilder(activity.getString(R.string.share_intro))
                .addLine(activity.getString(isSeries ? R.string.share_label_original_name_series : R.string.share_label_original_name_movie),
                        item.title)
                .addLine(activity.getString(R.string.share_label_english_name), item.shareReleaseDate)
                .addLine(activity.getString(R.string.share_label_original_name), item.shareOriginalTitle)
                .addLine(activity.getString(isSeries ? R.string.share_label_directors_series : R.string.share_label_directors_movie),
                        item.shareDirectorNames)
                .addLine(activity.getString(R.string.share_label_release_date), item.releaseYear)
                .addLine(activity.getString(R.string.share_label_tagline), item.genreNames)
                .addLine(activity.getString(isSeries ? R.string.share_label_summary_series : R.string.share_label_summary_movie),
                        item.description)
                .addLine(activity.getString(isSeries ? R.string.share_cta_labels_series : R.string.share_cta_labels_movie),
                        shareLink)
                .build();
        ShareUtils.share(activity, text);
        // Recorded once per call, right after the text is handed to ShareUtils, with the same
        // series flag and id used for the link.
        AnalyticsEvents.trackShare(isSeries, item.id);
    }

    /** Shows the cast tips dialog with a link to the devices screen. */
    public static void showCastTips(Activity activity) {
        if (!AppContainer.getInstance().getEntitlements().isEnabled(Entitlements.Feature.CAST_TIPS)) {
            return;
        }
        Dialog dialog = DialogFactory.createDialog(activity, R.style.RightDialogTheme,
                R.layout.dialog_cast_tips, true);
        ((TextView) dialog.findViewById(R.id.tvTitle)).setText(R.string.cast_tips_title);
        ((TextView) dialog.findViewById(R.id.tvInfo)).setText(R.string.cast_tips_desc);
        // Close and back both just dismiss the dialog.
        dialog.findViewById(R.id.btnClose).setOnClickListener(view -> closeDialog(dialog, view));
        dialog.findViewById(R.id.btnBack).setOnClickListener(view -> closeCastTips(dialog, view));
        TextView clickHere = dialog.findViewById(R.id.tvClickHere);
        clickHere.setText(R.string.cast_tips_link);
        // The link dismisses the dialog first, then opens the devices screen.
        clickHere.setOnClickListener(view -> openDevicesAndClose(dialog, activity, view));
        DialogFactory.showDialogWithLifecycle(activity, dialog);
    }

    /** Shows a snackbar with a link to the reports page. */
    public static void showReportsSnackbar(Activity activity, View anchor) {
        if (!AppContainer.getInstance().getEntitlements().isEnabled(Entitlements.Feature.REPORTS)) {
            return;
        }
        // The message is empty because all visible content comes from the inflated layout added
        // below; the LENGTH_LONG duration is replaced at the end.
        Snackbar snackbar = Snackbar.make(anchor, "", Snackbar.LENGTH_LONG);

        LayoutInflater inflater = activity.getLayoutInflater();
        // Inflated without a parent, since it is attached to the snackbar's own layout further
        // down.
        View snackbarView = inflater.inflate(R.layout.bottom_sheet_link_guide, null);
        TextView text = snackbarView.findViewById(R.id.tvLinkGuideTitle);
        text.setText(R.string.link_bottom_sheet_content);

        // Hide the vote button area
        View vote = snackbarView.findViewById(R.id.vote);
        vote.setVisibility(View.GONE);

        View reports = snackbarView.findViewById(R.id.reports);
        // The reports entry and its divider are shown unless the settings hide the reports row.
        boolean shown = !AppContainer.getInstance().getAppSettings().isRowHidden(HiddenRow.REPORTS);
        reports.setVisibility(shown ? View.VISIBLE : View.GONE);
        View reportsDivider = snackbarView.findViewById(R.id.reportsDivider);
        reportsDivider.setVisibility(shown ? View.VISIBLE : View.GONE);

        // The listener is set even when the entry is hidden; a GONE view receives no clicks.
        reports.setOnClickListener(v -> openReportsAndDismiss(snackbar, activity, v));

        View snackbarMainView = snackbar.getView();
        // A transparent background and zero padding leave only the inflated layout visible.
        snackbarMainView.setBackgroundColor(Color.TRANSPARENT);

        Snackbar.SnackbarLayout layout = (Snackbar.SnackbarLayout) snackbar.getView();
        layout.setPadding(0, 0, 0, 0);
        // Index 0 puts the custom view ahead of the snackbar's built-in children; the cast needs
        // the snackbar root to be a SnackbarLayout.
        layout.addView(snackbarView, 0);

        // A custom duration of 10000 ms, set after make, overrides LENGTH_LONG.
        snackbar.setDuration(10000);
        snackbar.show();
    }

    private static void closeDialog(Dialog dialog, View view) {
        dialog.dismiss();
    }

    private static void closeCastTips(Dialog dialog, View view) {
        dialog.dismiss();
    }

    private static void openDevicesAndClose(Dialog dialog, Activity activity, View view) {
        dialog.dismiss();
        activity.startActivity(DevicesActivity.intentFor(activity, true));
    }

    private static void openReportsAndDismiss(Snackbar snackbar, Activity activity, View view) {
        snackbar.dismiss();
        activity.startActivity(new Intent(activity, ReportsActivity.class));
        // overridePendingTransition is called after startActivity so the slide animation applies
        // to this transition.
        activity.overridePendingTransition(R.anim.slide_in_left_enter, R.anim.slide_out_right_exit);
    }
}
