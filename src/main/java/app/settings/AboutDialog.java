/*
 * Builds and shows the About overlay for a fragment. It inflates the dialog layout, fills in the
 * warning text and the formatted version, and wraps the content in a FocusOverlay. The close
 * button dismisses that overlay. The check-updates button disables itself, shows a "checking"
 * label and asks the container's update checker to run; the checker's completion callback
 * re-enables the button with a retry label. Each call builds a fresh dialog whose only state is
 * the captured views and overlay.
 */
package app.settings;

import com.zenledor.android.R;

import app.ui.common.FocusOverlay;
import app.util.TextFormatter;
import container.AppContainer;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

/**
 * The "About" dialog for the TV settings screen. Shows version info and
 * a button to check for updates.
 */
abstract class AboutDialog {

    static void showAboutDialog(androidx.fragment.app.Fragment fragment) {
        LayoutInflater inflater = LayoutInflater.from(fragment.requireContext());
        // A null parent with attachToRoot false is used because the view is handed to
        // FocusOverlay.create rather than added to a hierarchy here.
        View content = inflater.inflate(R.layout.dialog_about, null, false);

        TextView cdnWarning = content.findViewById(R.id.about_cdn_warning);
        cdnWarning.setText(R.string.about_cdn_warning);

        TextView version = content.findViewById(R.id.about_version);
        version.setText(fragment.getString(R.string.version_format,
                TextFormatter.formatVersion("1.2.0")));

        TextView checkUpdates = content.findViewById(R.id.action_check_updates);
        View closeBtn = content.findViewById(R.id.action_close);

        // The overlay is created before the listeners are wired so that the close lambda can
        // capture it as a final local.
        final FocusOverlay overlay =
                FocusOverlay.create(
                        fragment,
                        R.drawable.ic_info, R.string.about, content);

        closeBtn.setOnClickListener(v -> dismiss(overlay, v));

        checkUpdates.setOnClickListener(v -> disableAndRetry(checkUpdates, v));
    }

    private static void dismiss(FocusOverlay overlay, View v) {
        overlay.dismiss();
    }

    /**
     * Disabling the button first stops further clicks from starting another check until the
     * checker calls enableRetry.
     */
    private static void disableAndRetry(TextView checkUpdates, View v) {
        checkUpdates.setEnabled(false);
        checkUpdates.setText(R.string.about_checking_updates);
        AppContainer.getInstance().getUpdateChecker()
                .checkForUpdate(() -> enableRetry(checkUpdates));
    }

    /**
     * Runs as the update checker's completion callback and turns the button back into a clickable
     * retry action.
     */
    private static void enableRetry(TextView checkUpdates) {
        checkUpdates.setEnabled(true);
        checkUpdates.setText(R.string.about_check_updates_retry);
    }
}
