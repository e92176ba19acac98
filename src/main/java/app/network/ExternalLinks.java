package app.network;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import java.util.Locale;

/**
 * Opens links of well-known services (Telegram, Instagram, WhatsApp) in the service's own app
 * when it is installed, instead of the browser.
 */
public final class ExternalLinks {

    private ExternalLinks() {
    }

    /** Returns true when the link was handed to the service's app. */
    public static boolean tryOpenInApp(Activity activity, String url) {
        String packageName = packageFor(url);
        if (packageName == null) {
            return false;
        }
        // Started without a lookup first: a missing app throws, and starting needs no package
        // visibility.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url.trim())).setPackage(packageName);
        try {
            activity.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    private static String packageFor(String url) {
        if (url == null) {
            return null;
        }
        Uri uri = Uri.parse(url.trim());
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
        if (scheme.equals("tg")) {
            return "org.telegram.messenger";
        }
        if (!scheme.equals("http") && !scheme.equals("https")) {
            return null;
        }
        String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase(Locale.ROOT);
        if (host.startsWith("www.")) {
            host = host.substring(4);
        }
        switch (host) {
            case "t.me":
            case "telegram.me":
                return "org.telegram.messenger";
            case "instagram.com":
                return "com.instagram.android";
            case "wa.me":
            case "api.whatsapp.com":
                return "com.whatsapp";
            default:
                return null;
        }
    }
}
