package app.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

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
}
