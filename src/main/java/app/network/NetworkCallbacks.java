package app.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkRequest;

/**
 * Connectivity change hooks.
 */
public final class NetworkCallbacks {

    private NetworkCallbacks() {
    }

    /**
     * Runs {@code action} each time a network becomes available.
     */
    public static void runWhenConnected(Context context, Runnable action) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) return;
        try {
            manager.registerNetworkCallback(new NetworkRequest.Builder().build(), new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    action.run();
                }
            });
        } catch (RuntimeException ignored) {
            // Without the permission or the service, cached lookups are simply kept.
        }
    }
}
