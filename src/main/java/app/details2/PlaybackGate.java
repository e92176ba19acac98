package app.details2;

import access.AccessChecker;
import android.app.Activity;
import container.AppContainer;

/**
 * Playback-permission checks for the details page. The view only decides when to call
 * these methods; the access check and the dialog live behind this collaborator.
 */
public class PlaybackGate {
    /** Completion callback for the gate's single decision. */
    public interface AccessCallback {
        void onResult(boolean allowed);
    }

    private final Activity activity;
    private final AccessChecker accessChecker;
    private final AccessCallback callback;

    public PlaybackGate(Activity activity, AccessChecker accessChecker, AccessCallback callback) {
        this.activity = activity;
        this.accessChecker = accessChecker;
        this.callback = callback;
    }

    private void notifyResult(boolean allowed) {
        callback.onResult(allowed);
    }

    /** Posts an empty event on the app's event bus when the access checker flags the item. */
    public void checkAccess(ItemDetails details) {
        // Null is posted only when the subscription check fails. Nothing is posted otherwise, and
        // the callback is not called from here.
        if (accessChecker.isSubscriptionLapsed(details.countryCode, details.isAdult)) {
            AppContainer.getInstance().getSubscriptionRepository().fetchActiveStatus(null);
        }
    }

    /** Shows the access dialog; the given result is passed to the callback from it. */
    public void requestAccess(boolean allowed) {
        // The allowed value is fixed when the dialog opens. The callback receives it only when the
        // dialog's action runs, never directly from here.
        ConfirmDialogs.showActionDialog(activity, () -> notifyResult(allowed));
    }

}
