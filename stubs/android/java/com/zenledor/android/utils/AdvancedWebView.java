/*
 * Stand-in for the third-party AdvancedWebView widget ("Android-AdvancedWebView"), which no package
 * registry serves. It keeps only the members this app calls (its Listener, setListener,
 * setGeolocationEnabled, onDestroy) and does their work with the platform WebView.
 */
package com.zenledor.android.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.ref.WeakReference;

public class AdvancedWebView extends WebView {

    /** Page events reported to the screen that shows the view. */
    public interface Listener {
        void onPageStarted(String url, Bitmap favicon);

        void onPageFinished(String url);

        void onPageError(int errorCode, String description, String failingUrl);

        void onDownloadRequested(String url, String userAgent, String contentDisposition, String mimetype, long contentLength);

        /** A link that isn't a web page (tel:, mailto:, intent: ...); the view doesn't load it. */
        void onExternalPageRequest(String url);
    }

    private WeakReference<Activity> activity;
    private Listener listener;

    public AdvancedWebView(Context context) {
        super(context);
        init();
    }

    public AdvancedWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AdvancedWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public void setListener(Activity activity, Listener listener) {
        this.activity = activity == null ? null : new WeakReference<>(activity);
        this.listener = listener;
    }

    public void setGeolocationEnabled(boolean enabled) {
        getSettings().setGeolocationEnabled(enabled);
    }

    /** Call from the screen's onDestroy: leaves the layout and frees the view (destroy stops any load). */
    public void onDestroy() {
        ViewGroup parent = getParent() instanceof ViewGroup ? (ViewGroup) getParent() : null;
        if (parent != null) parent.removeView(this);
        removeAllViews();
        listener = null;
        activity = null;
        destroy();
    }

    private boolean isActive() {
        Activity host = activity == null ? null : activity.get();
        return listener != null && (host == null || !host.isFinishing());
    }

    private void init() {
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                if (isActive()) listener.onPageStarted(url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (isActive()) listener.onPageFinished(url);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Only the page itself counts; a failed image or script leaves the page shown.
                if (request.isForMainFrame() && isActive()) {
                    listener.onPageError(error.getErrorCode(), String.valueOf(error.getDescription()),
                            request.getUrl().toString());
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri url = request.getUrl();
                String scheme = url.getScheme();
                if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
                    return false;
                }
                if (isActive()) listener.onExternalPageRequest(url.toString());
                return true;
            }
        });
        setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) -> {
            if (isActive()) listener.onDownloadRequested(url, userAgent, contentDisposition, mimetype, contentLength);
        });
    }
}
