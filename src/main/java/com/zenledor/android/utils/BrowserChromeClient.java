/*
 * WebView chrome client that opens pop-up windows in a child WebView laid over the parent, drives
 * a progress bar from load progress, and shows JavaScript alerts and permission requests as
 * dialogs. onCreateWindow hides the parent and shows the child, and onCloseWindow reverses this.
 * The child uses this same client, so its progress and pop-ups pass through this code too.
 */
package com.zenledor.android.utils;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;

import com.zenledor.android.R;

public class BrowserChromeClient extends WebChromeClient {

    /**
     * Set by onShowCustomView and cleared once onHideCustomView has reported the view as hidden.
     */
    public WebChromeClient.CustomViewCallback customViewCallback;
    public ProgressBar progressBar;
    protected WebView childView;
    protected AdvancedWebView parentView;

    /**
     * Click listener of the alert's positive button; does nothing.
     */
    private static void dismissDialog(DialogInterface dialog, int which) {
    }

    public BrowserChromeClient(AdvancedWebView parentWebView, ProgressBar progressBar) {
        this.parentView = parentWebView;
        this.progressBar = progressBar;
    }

    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture,
                                  Message resultMsg) {
        // Each call replaces childView, so only the latest pop-up is tracked for onCloseWindow.
        childView = new WebView(view.getContext());
        parentView.setVisibility(View.GONE);

        childView.getSettings().setJavaScriptEnabled(true);
        childView.setWebChromeClient(this);
        RelativeLayout.LayoutParams layoutParams =
                new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
        childView.setLayoutParams(layoutParams);
        ((ViewGroup) parentView.getParent()).addView(childView);

        // Handing the new WebView back through the transport and sending the message makes it the
        // target of the page's new window; returning true reports that a window was created.
        WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
        transport.setWebView(childView);
        resultMsg.sendToTarget();
        return true;
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        // Kept so onHideCustomView can answer it; no full-screen view is shown.
        customViewCallback = callback;
    }

    @Override
    public void onHideCustomView() {
        customViewCallback.onCustomViewHidden();
        customViewCallback = null;
    }

    @Override
    public void onCloseWindow(WebView window) {
        // Acts on childView whatever window is passed, and only hides it, so the child stays in
        // the layout.
        childView.setVisibility(View.GONE);
        parentView.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
        (new AlertDialog.Builder(view.getContext())).setMessage(message).setPositiveButton(R.string.ok,
                (dialog, which) -> dismissDialog(dialog, which)).create().show();
        // Confirmed at once, so the script resumes while the dialog is still on screen.
        result.confirm();
        return true;
    }

    @Override
    public void onReceivedTitle(WebView webView, String url) {
    }

    @Override
    public Bitmap getDefaultVideoPoster() {
        return null;
    }

    @Override
    public void onProgressChanged(WebView view, int progress) {
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setProgress(progress);
        // At 100 the bar hides; e.g. 60 shows it at 60%, while 100 sets it full and then hides it.
        if (progress > 99) {
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPermissionRequest(PermissionRequest request) {
        final String[] resources = request.getResources();
        // The message is the origin followed by each requested resource on its own line; OK grants
        // all of them, while Cancel or dismissing the dialog denies the request.
        String message = request.getOrigin() + "\n" + TextUtils.join("\n", resources);
        (new AlertDialog.Builder(parentView.getContext())).setMessage(message)
                .setPositiveButton(R.string.ok, (dialog, which) -> request.grant(resources))
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> request.deny())
                .setOnCancelListener(dialog -> request.deny())
                .create().show();
    }
}
