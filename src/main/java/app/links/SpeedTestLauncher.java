package app.links;

import android.app.Activity;

import com.zenledor.android.R;
import com.zenledor.android.feature.links.LinksViewModel;
import com.zenledor.android.feature.speedtest.SpeedTestDialogs;
import com.zenledor.android.feature.speedtest.SpeedTestRequest;

/**
 * Starts a speed test and shows its dialogs
 *
 */
public final class SpeedTestLauncher {

    private final Activity activity;

    private final Runnable onSubscribe;

    private final Runnable onFinished;

    private final LinksViewModel linkController;

    /**
     * @param activity    a current alive UI
     * @param controller  the link controller
     * @param onSubscribe a Runnable on subscribe
     * @param onFinished  a Runnable run when the result dialog is skipped
     */
    public SpeedTestLauncher(final Activity activity, final LinksViewModel controller, final Runnable onSubscribe, final Runnable onFinished) {
        this.activity = activity;
        this.onSubscribe = onSubscribe;
        this.onFinished = onFinished;
        linkController = controller;
    }

    /**
     * Asks the controller what to test and shows the matching dialog
     *
     * @param abortOnFailure passed to the controller when choosing the options
     */
    public void runSpeedTest(final boolean abortOnFailure) {
        // Each of these three outcomes shows its own dialog and ends the run; any other outcome
        // goes on to the result dialog.
        switch (linkController.chooseOptions(abortOnFailure)) {
            case SUBSCRIPTION:
                // onSubscribe is handed to the confirm dialog rather than run here.
                SpeedTestDialogs.showConfirmDialog(activity, onSubscribe);
                return;
            case NO_QUOTA:
                SpeedTestDialogs.showErrorMessage(activity, R.string.speedTestNoSpeedTestQuota);
                return;
            case ALL_TESTED:
                SpeedTestDialogs.showErrorMessage(activity, R.string.speedTestAllLinksTested);
                return;
            default:
        }
        final SpeedTestRequest request = linkController.getSelection();
        // With no selection nothing is shown, and neither callback runs.
        if (request != null) {
            SpeedTestDialogs.showResultDialog(activity, request, linkController.getSpeedTestStatus(), new SpeedTestDialogs.SpeedTestDialogListener() {

                @Override
                public void onProceed() {
                    // Proceeding releases the selection; onFinished is not run on this path.
                    linkController.releaseSelection();
                }

                @Override
                public void onSkip() {
                    // Only skipping runs onFinished.
                    onFinished.run();
                }
            });
        }
    }
}
