/*
 * Shows a thumbnail and time label that follow the seek position above the seek bar, and hides
 * them 1.5 s after the last show(). Each view may be missing, which disables the parts that need
 * it. The thumbnail loads at most once per URL, and changing the URL clears the loaded flag.
 */
package com.zenledor.android.feature.player;

import com.zenledor.android.R;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import app.player2.FormatUtils;

final class SeekPreviewOverlay {
    private final View container;
    private final ImageView thumbnail;
    private final TextView timeLabel;
    private final View seekBar;
    private final View track;
    private final Handler handler;
    private final Runnable hideTask = this::hide;

    private String thumbnailUrl;
    private boolean thumbnailLoaded;

    SeekPreviewOverlay(View root, Handler handler) {
        this.handler = handler;
        container = root.findViewById(R.id.seek_preview_container);
        thumbnail = root.findViewById(R.id.seek_preview_thumbnail);
        timeLabel = root.findViewById(R.id.seek_preview_time);
        seekBar = root.findViewById(R.id.seek_bar);
        track = root.findViewById(R.id.seek_bar_track);
    }

    private void loadThumbnail() {
        if (thumbnail == null || thumbnailLoaded) return;
        // The flag is set even without a URL, so the hidden thumbnail is not rechecked.
        thumbnailLoaded = true;
        boolean hasUrl = thumbnailUrl != null && !thumbnailUrl.isEmpty();
        thumbnail.setVisibility(hasUrl ? View.VISIBLE : View.GONE);
        if (hasUrl) {
            Glide.with(thumbnail).load(thumbnailUrl).centerCrop().into(thumbnail);
        }
    }

    static float computeTrackX(long positionMs, long durationMs, float trackLeft, float trackWidth) {
        // For example, 30 000 of 120 000 ms on a track at x = 10 that is 200 wide gives 60. A zero
        // duration gives the left edge.
        float progress = durationMs > 0 ? Math.max(0f, Math.min(1f, positionMs / (float) durationMs)) : 0f;
        return trackLeft + trackWidth * progress;
    }

    static float clampToBounds(float desired, float previewWidth, float leftPadding, float rightPadding) {
        // The preview is centred, then kept inside the padding: desired 60 and width 100 give 10,
        // which is raised to a left padding of 16. If the preview is wider than the space, the
        // left padding wins.
        return Math.max(leftPadding, Math.min(rightPadding - previewWidth, desired - previewWidth / 2f));
    }

    private void updatePosition(long positionMs, long durationMs) {
        if (container == null || seekBar == null || track == null) return;
        if (seekBar.getWidth() == 0) return;
        View parent = (View) container.getParent();
        float trackLeft = track.getLeft() + seekBar.getLeft();
        float trackX = computeTrackX(positionMs, durationMs, trackLeft, seekBar.getWidth());
        float previewW = container.getWidth();
        float abX = clampToBounds(trackX, previewW, parent.getPaddingLeft(),
                parent.getWidth() - parent.getPaddingRight());
        // The translation is measured from the laid-out left edge, so the final left edge lands on
        // the computed x.
        container.setTranslationX(abX - container.getLeft());
    }

    void setThumbnailUrl(String url) {
        if (url == null ? thumbnailUrl == null : url.equals(thumbnailUrl)) return;
        thumbnailUrl = url;
        thumbnailLoaded = false;
    }

    void show(long positionMs, long durationMs) {
        if (container == null || timeLabel == null) return;
        loadThumbnail();
        timeLabel.setText(FormatUtils.formatDuration(Math.max(0, positionMs)));
        container.setVisibility(View.VISIBLE);
        // Positioning is posted so it runs after the visible container has been measured.
        container.post(() -> updatePosition(positionMs, durationMs));
        handler.removeCallbacks(hideTask);
        handler.postDelayed(hideTask, 1500);
    }

    void hide() {
        handler.removeCallbacks(hideTask);
        if (container != null) container.setVisibility(View.GONE);
    }
}
