package app.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;

/**
 * Classifies the active network as "wifi", "cellular", "ethernet", "other" or "none".
 */
public final class NetworkTypes {

    public interface TypeProvider {
        String getType();
    }

    private NetworkTypes() {
    }

    /** A provider that reads the network type on every call. */
    public static TypeProvider networkTypeProvider(Context context) {
        Context app = context.getApplicationContext();
        return () -> typeOf(app);
    }

    /** The type sampled now; the supplier keeps returning it. */
    public static DnsFailoverInterceptor.StringSupplier detectNetworkType(Context context) {
        String type = typeOf(context);
        return () -> type;
    }

    static String typeOf(Context context) {
        try {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (manager != null && Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return legacyTypeOf(manager.getActiveNetworkInfo());
            Network network = manager == null ? null : manager.getActiveNetwork();
            NetworkCapabilities caps = network == null ? null : manager.getNetworkCapabilities(network);
            if (caps == null) return "none";
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) return "wifi";
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) return "cellular";
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) return "ethernet";
            return "other";
        } catch (RuntimeException e) {
            return "none";
        }
    }

    /** Before API 23 there is no getActiveNetwork(). */
    @SuppressWarnings("deprecation")
    private static String legacyTypeOf(NetworkInfo info) {
        if (info == null || !info.isConnected()) return "none";
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI: return "wifi";
            case ConnectivityManager.TYPE_MOBILE: return "cellular";
            case ConnectivityManager.TYPE_ETHERNET: return "ethernet";
            default: return "other";
        }
    }
}
