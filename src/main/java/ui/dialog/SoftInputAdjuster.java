/*
 * Shifts a dialog window upward so that its content stays a margin above the on-screen keyboard.
 * After attach, every global layout of the decor view measures the visible bottom through
 * VisibleBottomUtils, works out how far the window overlaps it, and moves the window by setting a
 * negative y offset. The listener removes itself when the decor view detaches from its window.
 */
package ui.dialog;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;

final class SoftInputAdjuster implements ViewTreeObserver.OnGlobalLayoutListener
{
    private final Window window;
    private final View decorView;
    private final Rect visibleRect = new Rect();
    private final int[] location = new int[2];
    private final int margin;
    /**
     * Current upward shift in pixels. It is added back to the measured top so that calculations
     * use the unshifted position.
     */
    private int offset;

    private SoftInputAdjuster(Window window)
    {
        this.window = window;
        this.decorView = window.getDecorView();
        // 16dp converted to pixels.
        this.margin = Math.round(16.0f * this.decorView.getResources().getDisplayMetrics().density);
    }
    static void attach(Window window)
    {
        SoftInputAdjuster softInputAdjuster = new SoftInputAdjuster(window);
        View adjusterDecorView = window.getDecorView();
        ViewTreeObserver observer = adjusterDecorView.getViewTreeObserver();
        observer.addOnGlobalLayoutListener(softInputAdjuster);
        // Once the decor view detaches, both listeners are unregistered so that the adjuster is
        // not kept alive by the view tree.
        adjusterDecorView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener()
        {
            @Override
            public void onViewAttachedToWindow(View view)
            {
            }

            @Override
            public void onViewDetachedFromWindow(View view)
            {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(softInputAdjuster);
                view.removeOnAttachStateChangeListener(this);
            }
        });
    }

    /**
     * Example: a view at 1200..2000 with available space 0..1500 and a margin of 48 gives an
     * overlap of 548 and a maximum shift of 1200 - 48 = 1152, so the result is 548. The shift
     * never pushes the top above availableTop + margin.
     */
    static int computeOffset(int viewTop, int viewBottom, int availableTop, int availableBottom, int margin)
    {
        int overlap = viewBottom + margin - availableBottom;
        if (overlap <= 0)
        {
            return 0;
        }
        int reserve = availableTop + margin;
        int maxShift = Math.max(0, viewTop - reserve);
        return Math.min(overlap, maxShift);
    }

    @Override
    public void onGlobalLayout()
    {
        // Skips layout passes that happen before the window has a size.
        if (this.decorView.getHeight() == 0)
        {
            return;
        }
        int visibleBottom = VisibleBottomUtils.getVisibleBottom(this.decorView, this.visibleRect);
        this.decorView.getLocationOnScreen(this.location);
        int viewTop = this.location[1] + this.offset;
        int viewBottom = viewTop + this.decorView.getHeight();
        int newOffset = computeOffset(viewTop, viewBottom, this.visibleRect.top, visibleBottom, this.margin);
        // Window attributes are rewritten only when the offset actually changes.
        if (newOffset != this.offset)
        {
            this.offset = newOffset;
            WindowManager.LayoutParams params = this.window.getAttributes();
            params.y = -newOffset;
            this.window.setAttributes(params);
        }
    }
}
