package com.zenledor.android;

import app.deeplink.ParsedLink;
import app.deeplink.ShareLink;
import push.PendingPushCache;

import app.ui2.OrientationUtils;
import app.ui2.RtlLocale;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.BaseBundle;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Parses the inbound intent and hands it to the splash screen along
 * with the optional search-query text, then finishes itself.
 */
public class LoadingScreenActivity extends AppCompatActivity {

    /**
     * Both stay null unless a branch below sets them; null values are still put as extras for the
     * splash screen.
     */
    String targetId = null;
    String videoType = null;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(RtlLocale.wrapWithFarsi(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RtlLocale.forceRtl(this);
        OrientationUtils.applyOrientation(this);

        Uri urlIntent = getIntent().getData();
        String searchQuery = null;

        if (Intent.ACTION_SEND.equals(getIntent().getAction())) {
            // The Intent is sending text data (e.g., from another app)
            CharSequence text = getIntent().getCharSequenceExtra(Intent.EXTRA_TEXT);
            ParsedLink parsed = ParsedLink.parse(text == null ? null : text.toString());
            ShareLink link = parsed.link;
            if (link == null) {
                // No media link — treat the shared text as a search query.
                searchQuery = parsed.text;
            } else {
                targetId = link.value;
                videoType = link.type;
            }
        } else if (urlIntent == null) {
            // No data: read the target from the extras.
            BaseBundle b = getIntent().getExtras();
            if (b != null) {
                targetId = b.getString("id");
                videoType = b.getString("vType");
            }
        } else {
            // Handle links: try resolving a short link, else use the parsed path or open it as web.
            ShareLink link = ShareLink.fromShareUrl(urlIntent.getPath());
            // A resolved short link is queued in PendingPushCache and leaves targetId and
            // videoType null, so the splash screen gets null "id" and "vType".
            ShareLink.ShareLinkTarget resolved = ShareLink.resolve(
                    String.valueOf(urlIntent),
                    getString(R.string.api_key));

            if (resolved != null) {
                // Queue the resolved target instead of passing it on.
                PendingPushCache.getInstance().store(
                        resolved.kind, resolved.id, resolved.url);
            } else if (link == null) {
                // When the path gives no share link, the whole URI is passed on with type "web".
                videoType = "web";
                targetId = String.valueOf(urlIntent);
            } else {
                targetId = link.value;
                videoType = link.type;
            }
        }

        Intent myIntent = new Intent(this, SplashScreenActivity.class);
        myIntent.putExtra("id", targetId);
        myIntent.putExtra("vType", videoType);
        // Search text is forwarded only when it is non-empty. A parsed media link never sets it.
        if (searchQuery != null && !searchQuery.isEmpty()) {
            myIntent.putExtra("search", searchQuery);
        }

        startActivity(myIntent);
        // Finished right away so this screen does not stay in the back stack.
        finish();
    }
}
