/*
 * Shows and hides a controls overlay and auto-fades an inner view after 3 seconds without a tap. A
 * single tap on the gesture target or the controls shows the inner view and restarts the timer,
 * and a double tap hides the overlay. isVisible and one shared hideAction on the given Handler tie
 * show, hide and the delayed fade together.
 */
package com.zenledor.android.feature.player;

import android.content.Context;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/** Toggles an overlay and fades its inner view out after a few seconds without a tap. */
final class PlayerControlsVisibility {
    interface VisibilityListener {
        void onVisibilityChanged(boolean isVisible);
    }

    private final View controls;
    private final View fadingView;
    private final Handler handler;
    private final VisibilityListener listener;
    /**
     * One stored Runnable instance, so removeCallbacks can find and cancel the exact pending fade.
     */
    private final Runnable hideAction = () -> fadeOut();
    /**
     * Tracks the overlay's visibility, not the fading view's; fadeOut and hideAfterFade both check
     * it.
     */
    private boolean isVisible;

    PlayerControlsVisibility(Context context, View controls, View fadingView, View gestureTarget, Handler handler, VisibilityListener listener) {
        this.controls = controls;
        this.fadingView = fadingView;
        this.handler = handler;
        this.listener = listener;
        controls.setOnClickListener(v -> onSingleTap(v));
        GestureDetector detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true on down lets the detector keep receiving the event stream it
                // needs to tell single taps from double taps.
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                showAndScheduleHide();
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                hide();
                return true;
            }
        });

        gestureTarget.setOnTouchListener((v, event) ->  onDetectorTouch(detector, v, event));
        gestureTarget.setOnClickListener(v -> onOverlayClick(v));
    }

    private static boolean onDetectorTouch(GestureDetector detector, View v, MotionEvent event) {
        detector.onTouchEvent(event);
        return true;
    }

    private void onSingleTap(View v) {
        showAndScheduleHide();
    }

    private void onOverlayClick(View v) {
        hide();
    }

    boolean isVisible() {
        return isVisible;
    }

    void show() {
        // Repeated calls while visible return early, so the listener is notified only on a real
        // change.
        if (isVisible) {
            return;
        }
        isVisible = true;
        listener.onVisibilityChanged(true);
        controls.setVisibility(View.VISIBLE);
        showAndScheduleHide();
    }

    void hide() {
        if (!isVisible) {
            return;
        }
        isVisible = false;
        // Drops any pending fade so it cannot start after the overlay is gone.
        handler.removeCallbacks(hideAction);
        controls.setVisibility(View.GONE);
        listener.onVisibilityChanged(false);
    }

    /** Cancels the pending fade-out. */
    void cancelHide() {
        handler.removeCallbacks(hideAction);
    }

    void showAndScheduleHide() {
        handler.removeCallbacks(hideAction);
        // Cancelling the running animation keeps a fade-out in progress from finishing and setting
        // the view invisible after this fade-in.
        fadingView.animate().cancel();
        fadingView.setVisibility(View.VISIBLE);
        fadingView.animate().alpha(1f).setDuration(250).start();
        handler.postDelayed(hideAction, 3_000);
    }

    private void fadeOut() {
        if (!isVisible) {
            return;
        }
        fadingView.animate().alpha(0f).setDuration(250).withEndAction(() -> hideAfterFade()).start();
    }

    private void hideAfterFade() {
        // Checked again because hide may run during the 250ms fade; INVISIBLE keeps the view's
        // layout space, unlike GONE.
        if (isVisible) {
            fadingView.setVisibility(View.INVISIBLE);
        }
    }
}
