/*
 * Runs a control-session loop gated by the visible flag. showControls starts it, and tick repeats
 * every 250 ms, updating the buffer ring and calling onTimeout once when hideTimer reports a
 * stall. stopTimer ends the session and hides everything. The controls bar appears only through
 * showIfPending during a session. A lock hides the bar and replays a pending show on unlock.
 * Tapping the top overlay hides the bar and calls onDismiss.
 */
package com.zenledor.android.feature.player;

import com.zenledor.android.R;
import app.player.PlaybackController;
import app.player2.FormatUtils;
import app.player2.StallDetector;
import app.ui.binding.PlayerLayoutBinding;

import android.os.Handler;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

final class ControlsVisibilityController {
    interface ControlsCallback {
        void onDismiss();
        void onTimeout();
    }

    private final PlayerLayoutBinding views;
    private final PlaybackController playback;
    private final Handler handler;
    private final boolean focusOnShow;
    private final ControlsCallback callback;
    private final StallDetector hideTimer = new StallDetector();

    private boolean visible;
    private boolean locked;
    private boolean extendedTimeout;
    private boolean reported;
    private boolean pendingShow;
    private final Runnable tickTask = this::tick;

    ControlsVisibilityController(PlayerLayoutBinding views, PlaybackController playback,
                                 Handler handler, boolean focusOnShow, ControlsCallback callback) {
        this.views = views;
        this.playback = playback;
        this.handler = handler;
        this.focusOnShow = focusOnShow;
        this.callback = callback;
        // The overlay gets a gradient and becomes focusable so showControlsView can move focus to
        // it.
        if (focusOnShow) {
            views.topOverlay.setBackgroundResource(R.drawable.af_gradient_top);
            views.topOverlay.setFocusable(true);
        }
        views.topOverlay.setOnClickListener(v -> onControlsClick(callback, v));
    }

    private void onControlsClick(ControlsCallback callback, View v) {
        pendingShow = false;
        hideControlsView();
        callback.onDismiss();
    }

    private void showControlsView() {
        // Returning early when already visible avoids restarting the fade. Setting alpha to 0
        // before VISIBLE stops a brief opaque flash.
        if (views.controlsBar.getVisibility() == View.VISIBLE) return;
        resizeControls();
        views.controlsBar.setAlpha(0f);
        views.controlsBar.setVisibility(View.VISIBLE);
        views.controlsBar.animate().alpha(1f).setDuration(200).start();
        if (focusOnShow) views.topOverlay.requestFocus();
    }

    private void resizeControls() {
        View root = views.getRoot();
        // The display width is used as a fallback before layout. The bar is at most 520 dp wide
        // with a 16 dp margin per side, so a 400 dp root gives 368 dp and an 800 dp root gives 520
        // dp.
        int width = root.getWidth() > 0 ? root.getWidth()
                : root.getResources().getDisplayMetrics().widthPixels;
        int padding = dpToPx(16) * 2;
        ViewGroup.LayoutParams params = views.controlsBar.getLayoutParams();
        params.width = Math.min(dpToPx(520), width - padding);
        views.controlsBar.setLayoutParams(params);
    }

    private void showControls() {
        long now = SystemClock.elapsedRealtime();
        hideTimer.recordPause(now, extendedTimeout);
        if (!visible) {
            visible = true;
            // reported is cleared only when a session starts, so onTimeout fires at most once per
            // session even when restartTimer calls back in.
            reported = false;
        }
        views.bufferRing.setVisibility(View.VISIBLE);
        // tick reposts itself, so the pending tick is removed first to keep a single loop running.
        handler.removeCallbacks(tickTask);
        tick();
    }

    void hideControlsView() {
        // Cancelling the animation stops a fade-in from continuing on a hidden bar.
        views.controlsBar.animate().cancel();
        views.controlsBar.setVisibility(View.GONE);
    }

    private void stopTimer() {
        visible = false;
        pendingShow = false;
        hideTimer.resetPause();
        handler.removeCallbacks(tickTask);
        views.bufferRing.setVisibility(View.GONE);
        hideControlsView();
    }

    private void tick() {
        if (!visible) return;
        // Buffered-ahead time is measured against 5 s with the extended timeout, and against 2.5 s
        // otherwise.
        long targetMs = extendedTimeout ? 5_000L : 2_500L;
        views.bufferRing.setPercent(FormatUtils.percentOf(playback.getBufferedAhead(), targetMs));
        if (!reported && hideTimer.isStalled(SystemClock.elapsedRealtime())) {
            reported = true;
            callback.onTimeout();
        }
        handler.postDelayed(tickTask, 250);
    }

    void dismissControls() {
        stopTimer();
    }

    boolean isControlsVisible() {
        return views.controlsBar.getVisibility() == View.VISIBLE;
    }

    void setExtendedTimeout(boolean extended) {
        extendedTimeout = extended;
        showControls();
    }

    void restartTimer() {
        hideTimer.clear();
        extendedTimeout = false;
        showControls();
    }

    void stopTimerForChrome() {
        stopTimer();
    }

    void setLocked(boolean locked) {
        this.locked = locked;
        if (locked) {
            hideControlsView();
        } else if (pendingShow && visible) {
            // The bar returns on unlock only if showIfPending asked for it during this session.
            showControlsView();
        }
    }

    void showIfPending() {
        if (!visible) return;
        // The request is kept even while locked so that setLocked(false) can honour it.
        pendingShow = true;
        if (!locked) showControlsView();
    }

    void showLoading() {
        // This does not start the tick loop, so nothing updates the ring until showControls runs.
        views.bufferRing.setPercent(0);
        views.bufferRing.setVisibility(View.VISIBLE);
    }

    private int dpToPx(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                views.getRoot().getResources().getDisplayMetrics());
    }
}
