/*
 * Shows the page named by the "url" extra in an AdvancedWebView with JavaScript, DOM storage,
 * database and geolocation enabled. loadPage runs at start and on reload. AdvancedWebView's page
 * callbacks toggle the progress bar, and onPageError swaps the web view for an error view that has
 * a reload button. Back steps through web history and closes the screen when there is none or when
 * the error view is showing.
 */
package com.zenledor.android;

import app.ui2.OrientationUtils;
import app.ui2.RtlLocale;
import app.ui2.TextDrawables;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.zenledor.android.utils.AdvancedWebView;
import com.zenledor.android.utils.BrowserChromeClient;
import com.google.android.material.progressindicator.LinearProgressIndicator;

public class WebViewActivity extends AppCompatActivity implements AdvancedWebView.Listener {

    private AdvancedWebView webView;
    private LinearProgressIndicator progressBar;
    private View errorView;
    private String initialUrl;

    private void closeActivity() {
        finish();
        overridePendingTransition(R.anim.slide_from_left_to_right, R.anim.slide_from_right_to_left);
    }

    private void onCloseClick(View v) { closeActivity(); }

    private void onReloadClick(View v) { loadPage(); }

    /**
     * Resets the screen to the loading layout before each load so a reload after an error hides
     * the error view. With no URL the web view stays visible but blank and the progress bar stays
     * shown.
     */
    private void loadPage() {
        errorView.setVisibility(View.GONE);
        webView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        if (initialUrl != null) webView.loadUrl(initialUrl);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(RtlLocale.wrapWithFarsi(newBase));
    }

    @Override
    public void onBackPressed() {
        // While the error view is visible, back closes the screen even if web history exists,
        // since going back would show a hidden page.
        if (errorView.getVisibility() == View.VISIBLE || !webView.canGoBack()) {
            closeActivity();
        } else {
            webView.goBack();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RtlLocale.forceRtl(this);
        OrientationUtils.applyOrientation(this);
        setContentView(R.layout.activity_webview);

        webView = findViewById(R.id.webView);
        progressBar = findViewById(R.id.progressBar);
        errorView = findViewById(R.id.viewError);
        initialUrl = getIntent().getStringExtra("url");

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setBuiltInZoomControls(false);
        settings.setDatabaseEnabled(true);
        settings.setDomStorageEnabled(true);
        webView.setGeolocationEnabled(true);
        webView.setListener(this, this);
        // The chrome client receives the progress bar as well, so load progress can be reported
        // while the listener callbacks toggle its visibility.
        webView.setWebChromeClient(new BrowserChromeClient(webView, progressBar));
        webView.requestFocus();

        findViewById(R.id.imageClose).setOnClickListener(this::onCloseClick);
        findViewById(R.id.buttonReload).setOnClickListener(this::onReloadClick);

        TextDrawables.setStartDrawable((TextView) findViewById(R.id.textReload),
                R.drawable.ic_reload, 16f, R.color.white2);

        loadPage();
    }

    @Override
    public void onDownloadRequested(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        // Not handled
    }

    @Override
    public void onPageFinished(String url) {
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onPageStarted(String url, Bitmap facIcon) {
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPageError(int errorCode, String description, String failingUrl) {
        // Errors can arrive after the activity starts finishing. The check keeps views of a
        // closing activity from being changed.
        if (!isFinishing() && !isDestroyed()) {
            // INVISIBLE keeps the web view's layout space while the error view is shown.
            webView.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.GONE);
            errorView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onExternalPageRequest(String url) {
        // Not handled
    }

    @Override
    protected void onDestroy() {
        // The web view is torn down before the activity's own destroy runs.
        webView.onDestroy();
        super.onDestroy();
    }
}
