/*
 * Recognises the app's own links and reopens them inside the app.
 */
package app.network;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import app.deeplink.ShareLink;

import com.zenledor.android.LoadingScreenActivity;
import com.zenledor.android.R;

/**
 * Opens the app's own links (share, short and TV-pairing links) inside the app, through the
 * same link intake screen that handles them when they come from outside.
 */
public final class DeepLinks {

    private DeepLinks() {
    }

    /** Returns true when the URL is one of the app's links and was handed to the app. */
    public static boolean tryOpen(Activity activity, String url) {
        // Null or empty URLs are rejected before any parsing.
        if (url == null || url.isEmpty()) {
            return false;
        }
        Uri uri = Uri.parse(url);
        // A link counts when either check recognises it: resolving the full URL with the app's
        // api_key string, or reading the URI path as a share URL.
        boolean appLink = ShareLink.resolve(url, activity.getString(R.string.api_key)) != null
                || ShareLink.fromShareUrl(uri.getPath()) != null;
        if (!appLink) {
            return false;
        }
        // The explicit component sends the view intent to LoadingScreenActivity only, not to a
        // browser.
        activity.startActivity(new Intent(Intent.ACTION_VIEW, uri, activity, LoadingScreenActivity.class));
        return true;
    }
}
