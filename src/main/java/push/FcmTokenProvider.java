/*
 * Bridges the push token manager to Firebase Cloud Messaging: fetch asks Firebase for the current
 * registration token and reports it through the callback, and unsubscribe drops a topic
 * subscription. Both first check StorageUtil.hasExternalStorage, and fetch also needs Play
 * services not to be reported missing or invalid. Failures become callback outcomes or a false
 * return instead of being thrown.
 */
package push;

import android.content.Context;

import app.storage.StorageUtil;

import com.google.firebase.messaging.FirebaseMessaging;

import com.google.android.gms.common.GoogleApiAvailabilityLight;

final class FcmTokenProvider
        implements PushTokenManager.TokenFetcher, PushTokenManager.TopicSubscriber {

    private final Context appContext;

    FcmTokenProvider(final Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * A failed task and an empty or null token both lead to onNoToken, so the manager falls back
     * to its stored token; only a non-empty token reaches onToken.
     */
    private static void dispatchTokenResult(
            final PushTokenManager.TokenFetcher.TokenCallback callback,
            final com.google.android.gms.tasks.Task<String> task) {
        final String token = task.isSuccessful() ? task.getResult() : null;
        if (token == null || token.isEmpty()) {
            callback.onNoToken();
        } else {
            callback.onToken(token);
        }
    }

    /**
     * Any exception from the availability check counts as not missing, so fetch still tries
     * Firebase.
     */
    private boolean isPlayServicesMissing() {
        try {
            final int status = GoogleApiAvailabilityLight.getInstance().isGooglePlayServicesAvailable(appContext);
            // 1: service missing, 9: service invalid
            return status == 1 || status == 9;
        } catch (RuntimeException e) {
            return false;
        }
    }

    @Override
    public void fetch(final TokenCallback callback) {
        if (StorageUtil.hasExternalStorage(appContext) && !isPlayServicesMissing()) {
            try {
                FirebaseMessaging.getInstance().getToken().addOnCompleteListener(
                        task -> dispatchTokenResult(callback, task));
            } catch (RuntimeException e) {
                callback.onNoToken();
            }
        } else {
            // A null token is not the same as onNoToken: PushTokenManager stores it as "no token"
            // and clears the saved one instead of restoring it.
            callback.onToken(null);
        }
    }

    @Override
    public boolean unsubscribe(final String topic) {
        if (!StorageUtil.hasExternalStorage(appContext)) return false;
        try {
            // A true result only means the unsubscribe request was issued; the outcome of the
            // returned task is not awaited.
            FirebaseMessaging.getInstance().unsubscribeFromTopic(topic);
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }
}
