/*
 * Lets the first child be dragged vertically to dismiss it. onInterceptTouchEvent watches each
 * down/move sequence and claims it once SwipeThresholds.isVerticalSwipe accepts the movement. From
 * then on, onTouchEvent translates and scales the child, reports the progress, and on release
 * either leaves the dismissal to the callback or animates the child back. The thresholds object is
 * rebuilt in onSizeChanged from the height and density, so no gesture is claimed before the first
 * size change. Both touch methods feed one velocity tracker, which is recycled when a drag ends or
 * the view detaches.
 */
package com.zenledor.android.core.ui;

import app.ui2.SwipeThresholds;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class DismissLayout extends FrameLayout {
  public interface DismissCallback {
    // Passed to the gesture check that decides whether a drag starts.
    boolean isGestureHandled();

    // Called on every drag event with the drag progress and the current translation.
    void onDrag(float progress, float translationY);

    // Called when the drag ends.
    // finish = true: the view has been dismissed
    // finish = false: the view is animated back to its original position
    void onDismissed(boolean finish);
  }

  /**
   * Scaled system slop in pixels; it is both passed to the swipe check and subtracted from the
   * start point when a drag begins.
   */
  private final int touchSlop;

  private DismissCallback callback;
  private SwipeThresholds physics;

  /**
   * downY starts as the touch-down position and is rebased when dragging begins, so that pointer y
   * minus downY equals the child's translation.
   */
  private float downX;
  private float downY;
  /**
   * Set only when interception claims the gesture; onTouchEvent handles drag events only while it
   * is true.
   */
  private boolean dragging;

  private int activePointerId = MotionEvent.INVALID_POINTER_ID;
  private VelocityTracker velocityTracker;

  public void setCallback(DismissCallback callback) {
    this.callback = callback;
  }

  public DismissLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
    touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
  }

  @Override
  protected void onDetachedFromWindow() {
    releaseVelocityTracker();
    super.onDetachedFromWindow();
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent ev) {
    if (callback == null || physics == null || getChildCount() == 0) {
      return false;
    }
    switch (ev.getActionMasked()) {
      case MotionEvent.ACTION_DOWN:
        // Every down resets the pointer, the drag flag and the start point, and clears the
        // tracker.
        activePointerId = ev.getPointerId(0);
        dragging = false;
        downX = ev.getX();
        downY = ev.getY();
        addMovement(ev, true);
        return false;
      case MotionEvent.ACTION_MOVE:
        addMovement(ev, false);

        final int pointerIndex = ev.findPointerIndex(activePointerId);
        // A second finger before the drag starts stops interception for this event.
        if (pointerIndex < 0 || ev.getPointerCount() > 1) {
          return false;
        }
        final float currentY = ev.getY(pointerIndex);
        final float deltaX = ev.getX(pointerIndex) - downX;
        final float deltaY = currentY - downY;
        if (SwipeThresholds.isVerticalSwipe(callback.isGestureHandled(), deltaX, deltaY, touchSlop)) {
          dragging = true;
          View child = getChildAt(0);
          child.animate().cancel();
          // Apply a threshold to eliminate jumpcuts when starting the swipe gesture.
          final float signum = Math.signum(currentY - downY);
          // Worked example: down at y=100, slop 8, move to 120, translation 0 gives downY = 112,
          // so the first drag frame is 8 px instead of 20. Subtracting the current translation
          // keeps a child that is still offset from jumping.
          downY = currentY - signum * touchSlop - getChildAt(0).getTranslationY();
          return true;
        }
        break;
      default:
        break;
    }
    return false;
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    final DisplayMetrics metrics = getResources().getDisplayMetrics();
    physics = new SwipeThresholds(h, metrics.density);
  }

  @Override
  public boolean onTouchEvent(MotionEvent ev) {
    // Events that are not part of a claimed drag go to the normal FrameLayout handling.
    if (!dragging || callback == null || physics == null || getChildCount() == 0) {
      return super.onTouchEvent(ev);
    }

    final View child = getChildAt(0);
    switch (ev.getActionMasked()) {
      default -> {
        return true;
      }
      case MotionEvent.ACTION_MOVE -> {
        addMovement(ev, false);

        final int pointerIndex = ev.findPointerIndex(activePointerId);
        if (pointerIndex < 0) {
          return true;
        }
        // Progress and scale come from the thresholds object, which maps the translation onto its
        // own range.
        final float translationY = ev.getY(pointerIndex) - downY;
        final float progress = physics.getDistanceProgress(translationY);
        final float scaleFactor = physics.getScaleFactor(progress);

        child.setTranslationY(translationY);
        child.setScaleX(scaleFactor);
        child.setScaleY(scaleFactor);

        callback.onDrag(progress, translationY);
        return true;
      }
      case MotionEvent.ACTION_POINTER_UP -> {
        final int actionIndex = ev.getActionIndex();
        if (ev.getPointerId(actionIndex) == activePointerId) {
          // Hands the drag to another remaining pointer and rebases downY on it, so the child
          // stays where it is instead of jumping to the new finger.
          final int newIndex = actionIndex == 0 ? 1 : 0;
          activePointerId = ev.getPointerId(newIndex);
          downY = ev.getY(newIndex) - child.getTranslationY();
        }
        addMovement(ev, false);
        return true;
      }
      case MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
        addMovement(ev, false);

        final float translationY = child.getTranslationY();
        float velocityY = 0;
        if (velocityTracker != null) {
          // 1000 makes the velocity pixels per second.
          velocityTracker.computeCurrentVelocity(1000);
          velocityY = velocityTracker.getYVelocity(activePointerId);
        }
        // CANCEL never dismisses; only an UP whose translation and velocity pass exceedsLimits
        // does.
        final boolean dismissed = (ev.getActionMasked() == MotionEvent.ACTION_UP) &&
          physics.exceedsLimits(translationY, velocityY);
        dragging = false;
        activePointerId = MotionEvent.INVALID_POINTER_ID;
        releaseVelocityTracker();

        // On dismissal the child is left at its current translation and scale for the callback to
        // handle.
        if (!dismissed) {
          child.animate()
            .translationY(0)
            .scaleX(1)
            .scaleY(1)
            .setDuration(180)
            .start();
        }
        callback.onDismissed(dismissed);
        return true;
      }
    }
  }

  /**
   * Obtains the tracker lazily and clears it on a down, so velocity from a previous gesture does
   * not mix in.
   */
  private void addMovement(MotionEvent ev, boolean isDown) {
    if (velocityTracker == null) {
      velocityTracker = VelocityTracker.obtain();
    } else if (isDown) {
      velocityTracker.clear();
    }
    velocityTracker.addMovement(ev);
  }

  private void releaseVelocityTracker() {
    if (velocityTracker != null) {
      velocityTracker.recycle();
      velocityTracker = null;
    }
  }
}
