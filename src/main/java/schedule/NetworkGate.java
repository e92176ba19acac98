/*
 * Decides whether a download may start now. No connection blocks it, and with the wifi-only
 * setting on, a metered network blocks it too.
 */
package schedule;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import app.settings2.DownloadSettings;

/** Whether the current network lets downloads run now under the wifi-only setting. */
public abstract class NetworkGate {

    public static boolean allowsDownloads(Context context, DownloadSettings settings) {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity == null ? null : connectivity.getActiveNetworkInfo();
        if (network == null || !network.isConnected()) {
            return false;
        }
        // The check is on meteredness, not transport. An unmetered mobile link passes, and a
        // metered wifi link is blocked when wifi-only is set.
        return !settings.isDownloadWifiOnly() || !connectivity.isActiveNetworkMetered();
    }
}
