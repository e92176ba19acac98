/*
 * Builds the update card's views in code and switches them between fixed states. Every show method
 * and setDownloading go through setState, which resets the message, its colour, the progress bar
 * and the primary button together, so nothing from an earlier state survives. States that need the
 * progress bar turn it back on afterwards. The presenter installs the button and link listeners
 * and calls these methods; the card itself holds no update logic.
 */
package com.zenledor.android.feature.update;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.zenledor.android.R;

/**
 * The update card: a status line, a download progress bar, the primary button (download, install,
 * retry or refresh) and the link to the site. UpdateCardPresenter drives its states.
 */
final class UpdateCardView extends LinearLayout {

    private final TextView status;
    private final ProgressBar progress;
    private final Button primary;
    private final TextView siteLink;
    private final int statusColor;

    UpdateCardView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        status = new TextView(context);
        // The theme's default text colour, captured before any change, so that setState can undo
        // the colour setError applies.
        statusColor = status.getCurrentTextColor();
        progress = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        // setDownloading passes percentages, so 100 is a full bar.
        progress.setMax(100);
        primary = new Button(context);
        siteLink = new TextView(context);
        siteLink.setText(R.string.update_site_link);
        // In the accent colour, so it reads as a link that can be tapped.
        siteLink.setTextColor(context.getColor(R.color.accent_primary));
        int pad = Math.round(12 * context.getResources().getDisplayMetrics().density);
        siteLink.setPadding(0, pad, 0, pad);
        addView(status);
        addView(progress, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(primary);
        addView(siteLink);
        // Stays hidden until setOnSiteLink is given a URL.
        siteLink.setVisibility(GONE);
        showIdle();
    }

    /** Opens the version's page (or the site) in the browser; nothing happens without one. */
    static void openSiteLink(AppCompatActivity activity, String url) {
        if (url == null || url.isEmpty()) {
            return;
        }
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException ignored) {
            // No browser: the card stays as it is.
        }
    }

    /** The link below the button; null hides it. */
    void setOnSiteLink(String url) {
        siteLink.setVisibility(url == null ? GONE : VISIBLE);
        // The cast requires the card to be built with an AppCompatActivity as its context, which
        // both update screens do.
        siteLink.setOnClickListener(url == null ? null
                : v -> openSiteLink((AppCompatActivity) getContext(), url));
    }

    void setOnPrimary(View.OnClickListener listener) {
        primary.setOnClickListener(listener);
    }

    void showIdle() {
        setState(null, R.string.update_now, true);
    }

    void showInstall() {
        setState(null, R.string.update_install, true);
    }

    void showRefresh() {
        setState(getContext().getString(R.string.update_no_download), R.string.about_check_updates_retry, true);
    }

    void showChecking() {
        setState(getContext().getString(R.string.update_checking), R.string.update_now, false);
        // Set after setState, because setState always hides the bar.
        progress.setIndeterminate(true);
        progress.setVisibility(VISIBLE);
    }

    /** A percentage, or -1 while the download waits or its size is unknown. */
    void setDownloading(int percent) {
        setState(getContext().getString(R.string.update_downloading), R.string.update_now, false);
        // For -1 the bar is indeterminate with progress 0; for 45 it is a determinate bar at 45 of
        // 100.
        progress.setIndeterminate(percent < 0);
        progress.setProgress(Math.max(percent, 0));
        progress.setVisibility(VISIBLE);
    }

    void showReady() {
        setState(getContext().getString(R.string.update_ready), R.string.update_install, true);
    }

    void setError(int messageRes) {
        setState(getContext().getString(messageRes), R.string.about_check_updates_retry, true);
        // Set after setState, which restores statusColor, so this colour lasts only until the next
        // state.
        status.setTextColor(Color.rgb(0xD3, 0x2F, 0x2F));
    }

    private void setState(String message, int primaryLabel, boolean primaryEnabled) {
        status.setText(message);
        status.setTextColor(statusColor);
        status.setVisibility(message == null ? GONE : VISIBLE);
        // Every state starts with the bar hidden; only showChecking and setDownloading show it
        // again.
        progress.setVisibility(GONE);
        primary.setText(primaryLabel);
        // While checking or downloading the button is disabled, so the action cannot be started
        // twice.
        primary.setEnabled(primaryEnabled);
    }
}
