package com.zenledor.android.feature.speedtest;

import app.focus.FocusScaler;
import app.ui2.DialogFactory;
import app.ui2.TextDrawables;
import app.util.TextFormatter;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.zenledor.android.R;
import com.zenledor.android.utils.ToastHelper;
import container.AppContainer;
import entitlements.DeviceType;

import java.util.Map;
import java.util.Set;

// The speed-test UI: the intro dialog that summarizes the planned run, the summary toast after
// a run, and the message and confirmation dialogs.
public abstract class SpeedTestDialogs {

    // The actions the dialog hands back to its caller.
    public interface SpeedTestDialogListener {
        void onProceed();
        void onSkip();
    }

    // Builds and shows the speed-test intro dialog: renders the plan's numbers, shows the
    // optional metered-network and skip sections, wires the action buttons to the listener,
    // and shows it.
    public static void showResultDialog(
            Activity activity,
            SpeedTestRequest request,
            SpeedTestStatus2 status,
            SpeedTestDialogListener listener) {

        // Everything shown in this dialog comes from this plan, so the dialog and the run it leads
        // to see the same numbers.
        SpeedTestPlanner.PlanSummary summary = SpeedTestPlanner.plan(request, status.probe);
        // Whole MiB, truncated: 1,572,864 bytes shows as 1, and anything under 1,048,576 bytes
        // shows as 0.
        long mbUsed = summary.maxBytes / 1048576L;
        long mbEstimated = summary.cappedBytes / 1048576L;

        StringBuilder msgBuilder = new StringBuilder();
        // On a refresh the warning goes before the main message, separated by a blank line.
        if (request.includeAll) {
            msgBuilder.append(activity.getString(R.string.speedtest_refresh_warning));
            msgBuilder.append("\n\n");
        }
        // The arguments must stay in the order of the format's placeholders. The estimate is
        // raised to at least 1 so a small plan never reads as 0, while the maximum is shown as
        // computed.
        msgBuilder.append(activity.getString(R.string.speedtest_dialog_message,
                TextFormatter.format(summary.linkCount),
                activity.getString(R.string.speedtest_size_format, TextFormatter.format(Math.max(1L,
                        mbEstimated))),
                TextFormatter.format(mbUsed),
                TextFormatter.format(summary.serverCount),
                TextFormatter.format(status.runsLeft)));
        // The layout must contain every id looked up below, because each result is used without a
        // null check.
        Dialog dialog = DialogFactory.createCenteredDialog(
                activity, R.style.Style_Dialog_Info, R.layout.speed_test, true);

        TextView textView = dialog.findViewById(R.id.speedTestDialogMessage);
        textView.setText(msgBuilder);

        // Shown only on a metered connection.
        TextView cellularNotice = dialog.findViewById(R.id.speedTestCellularNotice);

        // The notice is only made visible here. Otherwise it keeps the layout's own visibility.
        if (isMeteredNetwork(activity)) {
            cellularNotice.setVisibility(View.VISIBLE);
            TextDrawables.setStartDrawable(
                    cellularNotice, R.drawable.icon_triangle_exclamation_solid, 16f,
                    R.color.speedTestLegendSize);
        }

        // The skip shortcut is shown and wired only for a large request.
        if (request.hasLargeGroup()) {
            // Both the section and its button are revealed. Only the button gets the click
            // handler.
            dialog.findViewById(R.id.speedTestDialogSkip).setVisibility(View.VISIBLE);
            View skip = dialog.findViewById(R.id.speedTestDialogSkipButton);
            skip.setVisibility(View.VISIBLE);
            skip.setOnClickListener(v -> onSkipClick(dialog, listener, v));
        }

        TextDrawables.setStartDrawable(
                dialog.findViewById(R.id.speedTestDialogRunText), R.drawable.icon_play, 16f,
                R.color.vectorIconPictureOnly);
        View btnRun = dialog.findViewById(R.id.speedTestDialogRun);
        View btnCancel = dialog.findViewById(R.id.speedTestDialogCancel);
        View btnClose = dialog.findViewById(R.id.speedTestDialogClose);

        // Run and Skip dismiss, while Cancel and Close cancel. Only the cancel path fires a cancel
        // listener if one is set on the dialog.
        btnRun.setOnClickListener(v -> onRunClick(dialog, listener, v));
        btnCancel.setOnClickListener(v -> onCancelClick(dialog, v));
        btnClose.setOnClickListener(v -> onCloseClick(dialog, v));

        final boolean isTv = AppContainer.getInstance().getDeviceType() == DeviceType.TV;
        if (isTv) {
            configureTvFocus(dialog);
        }

        // The TV focus request comes after this call, once the dialog's window is showing.
        DialogFactory.showDialogWithLifecycle(activity, dialog);

        // TV only: start D-pad focus on the run button.
        if (isTv) btnRun.requestFocus();
    }

    // Shows the outcome of a run: an error for a failed run, or the count of servers per
    // speed tier, broken and untested.
    public static void showSummaryToast(Activity activity, SpeedTestRunner.SpeedTestResults results,
                                        String reason, SpeedTierPalette classifier) {
        // The specific reasons must be checked before the generic non-null check below, which
        // would otherwise catch them. Only a null reason reaches the counts.
        if ("links_quota".equals(reason)) {
            new ToastHelper(activity).showError(activity.getString(R.string.speedtest_links_quota));
            return;
        }
        if ("runs_quota".equals(reason)) {
            new ToastHelper(activity).showError(activity.getString(R.string.speedtest_runs_quota));
            return;
        }
        if ("stopped".equals(reason)) {
            new ToastHelper(activity).showInfo(activity.getString(R.string.speedtest_stopped));
            return;
        }
        if (reason != null) {
            new ToastHelper(activity).showError(activity.getString(R.string.speedtest_failed));
            return;
        }
        // Slots 0-3 count the speed tiers, 4 the broken servers and 5 the rest.
        int[] counts = new int[6];
        for (Map.Entry entry : (Set<Map.Entry>) results.serverResults.entrySet()) {
            SpeedMeasurement measurement = (SpeedMeasurement) entry.getValue();
            SpeedMeasurement.MeasurementType type = measurement.type;
            if (type == SpeedMeasurement.MeasurementType.MEASURED) {
                // The classifier's tier ordinal must be 0-3. A higher ordinal would land in the
                // broken or untested slot, or go out of range.
                counts[classifier.tierFor(measurement.bps).ordinal()]++;
                continue;
            }
            if (type == SpeedMeasurement.MeasurementType.BROKEN) {
                counts[4]++;
                continue;
            }
            // Any type other than MEASURED or BROKEN, such as DOWN, counts as untested.
            counts[5]++;
        }
        // The label order must match the count slots one to one.
        int[] labels = {R.string.speedtest_tier_1, R.string.speedtest_tier_2, R.string.speedtest_tier_3,
                R.string.speedtest_tier_4, R.string.speedtest_broken, R.string.speedtest_untested};
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < 6; i++) {
            if (counts[i] > 0) {
                // The separator goes only between items, never before the first.
                if (builder.length() > 0) {
                    builder.append("\u060c ");
                }
                builder.append(activity.getString(R.string.speedtest_summary_item, String.valueOf(counts[i]),
                        activity.getString(labels[i])));
            }
        }
        // With no results, or all counts zero, the empty-summary message is shown.
        new ToastHelper(activity).showInfo(builder.length() == 0
                ? activity.getString(R.string.speedtest_summary_empty)
                : activity.getString(R.string.speedtest_summary, builder));
    }

    /**
     * The dialog closes before the listener runs, so the listener can open another dialog without
     * stacking.
     */
    private static void onRunClick(Dialog dialog, SpeedTestDialogListener listener, View v) {
        dialog.dismiss();
        listener.onProceed();
    }

    private static void onSkipClick(Dialog dialog, SpeedTestDialogListener listener, View v) {
        dialog.dismiss();
        listener.onSkip();
    }

    private static void onCancelClick(Dialog dialog, View v) {
        dialog.cancel();
    }

    private static void onCloseClick(Dialog dialog, View v) {
        dialog.cancel();
    }

    // Runs the confirmed action.
    private static void onRetryConfirmed(Runnable onClose, DialogInterface dialog, int which) {
        onClose.run();
    }

    // Shows a message dialog with an OK button.
    public static void showErrorMessage(Activity activity, int errorMessageRes) {
        DialogFactory.createAlertBuilder(activity)
                .setMessage(errorMessageRes)
                .setPositiveButton(R.string.dialog_ok, null)
                .show();
    }

    // Asks before the action it is given (the plans, for an account the test is not open to): Yes runs
    // it, No closes.
    public static void showConfirmDialog(Activity activity, Runnable onRetryConfirmed) {
        DialogFactory.createAlertBuilder(activity)
                .setMessage(R.string.speedtest_confirm_retry)
                .setPositiveButton(R.string.dialog_yes,
                        (d, w) -> onRetryConfirmed(onRetryConfirmed, d, w))
                .setNegativeButton(R.string.dialog_no, null)
                .show();
    }

    // TV-only: bounds the dialog to 560dp and gives the action buttons focus backgrounds and
    // the focus-scale treatment.
    private static void configureTvFocus(Dialog dialog) {
        Window window = dialog.getWindow();
        // Without a window the size is left as is, but the focus setup still runs.
        if (window != null) {
            // 560dp converted to pixels: a density of 2.0 gives 1120 px, and 1.5 gives 840 px.
            int px = Math.round(560
                    * dialog.getContext().getResources().getDisplayMetrics().density);
            window.setLayout(px, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        View btnRun = dialog.findViewById(R.id.speedTestDialogRun);
        View btnCancel = dialog.findViewById(R.id.speedTestDialogCancel);
        View btnSkip = dialog.findViewById(R.id.speedTestDialogSkipButton);
        btnRun.setBackgroundResource(R.drawable.transparent_focus_background);
        btnCancel.setBackgroundResource(R.drawable.selectable_item_background);
        // Turn off clipping on every ancestor of the run button so the focus effect can draw
        // beyond the button bounds.
        for (View v = (View) btnRun.getParent(); v != null; v = (v.getParent() instanceof View) ? (View) v.getParent() : null) {
            // The walk ends when a parent is not a View, which is the top of the hierarchy.
            if (v instanceof ViewGroup) {
                ((ViewGroup) v).setClipChildren(false);
                ((ViewGroup) v).setClipToPadding(false);
            }
        }
        // Focusable for the D-pad, no touch focus.
        for (View v : new View[]{btnRun, btnCancel, btnSkip}) {
            v.setFocusable(true);
            // With touch-mode focus, a first tap would only focus the button instead of clicking
            // it.
            v.setFocusableInTouchMode(false);
            FocusScaler.applyFocusScale(v);
        }
    }

    // Whether the device's active network is metered.
    private static boolean isMeteredNetwork(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getApplicationContext()
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no ConnectivityManager the network counts as unmetered, so the notice stays hidden.
        return cm != null && cm.isActiveNetworkMetered();
    }
}
