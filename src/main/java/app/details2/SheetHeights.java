package app.details2;

import ui.dialog.DialogUtils;
import ui.dialog.VisibleBottomUtils;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.annotation.NonNull;

import com.zenledor.android.R;

/**
 * Shared maximum-height logic for the Details bottom sheets.
 *
 * <p>Each sheet is capped at a share of the screen height and, once laid out,
 * shrunk further so that it stays inside the visible area (never below a
 * minimum height).
 */
public abstract class SheetHeights {

    /**
     * Applies the shared height cap to {@code target} (a sheet's root view).
     *
     * @param target   root view whose height should be capped.
     * @param fraction target share of the screen height, e.g. {@code 0.62f}.
     */
    public static void applyHeight(@NonNull View target, float fraction) {
        float density = target.getResources().getDisplayMetrics().density;
        int screenHeight = target.getResources().getDisplayMetrics().heightPixels;
        // Dp values are turned into pixels: at density 2.0 the margin is 48 px and the minimum 240
        // px.
        final int bottomMargin = Math.round(24 * density);
        final int minHeight = Math.round(120 * density);
        int max = computeHeight(screenHeight, fraction, DialogUtils.isTablet(target.getContext()));
        // target must already have layout params from its parent; a null here throws.
        ViewGroup.LayoutParams lp = target.getLayoutParams();
        // The cap applies before the first layout. The listener then only shrinks it to fit the
        // visible area.
        lp.height = max;
        target.setLayoutParams(lp);
        // One rect is reused by every layout pass.
        final Rect visible = new Rect();
        final ViewTreeObserver.OnGlobalLayoutListener listener = () -> updateHeight(target, visible, max, bottomMargin, minHeight);
        target.getViewTreeObserver().addOnGlobalLayoutListener(listener);
        target.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(@NonNull View v) {}
            @Override
            public void onViewDetachedFromWindow(@NonNull View v) {
                // Removing the listener on detach stops updates for a view that left the window
                // and drops its reference to the view.
                v.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
                v.removeOnAttachStateChangeListener(this);
            }
        });
    }

    /**
     * Example: requested 1240, visible 1000, other sheet content 300 and margin 48 give 652. With
     * visible 400 the result is 52, raised to the minimum.
     */
    private static int clampHeight(int requestedHeight, int visibleHeight, int currentHeight, int bottomMargin, int minHeight) {
        return Math.max(minHeight, Math.min(requestedHeight, visibleHeight - currentHeight - bottomMargin));
    }

    private static void updateHeight(@NonNull View target, @NonNull Rect visible, int requestedHeight, int bottomMargin, int minHeight) {
        View content = target.getRootView().findViewById(R.id.dlg_bs_ll_content);
        // dlg_bs_ll_content sits in the dialog frame, so it is looked up from the root view; its
        // parent's height includes this sheet.
        View parent = content == null ? null : (View) content.getParent();
        // Skipped until the frame exists and has been laid out.
        if (parent == null || parent.getHeight() == 0) {
            return;
        }
        int visibleHeight = VisibleBottomUtils.getVisibleBottom(target, visible) - visible.top;
        int targetHeight = clampHeight(requestedHeight, visibleHeight,
                parent.getHeight() - target.getHeight(), bottomMargin, minHeight);
        ViewGroup.LayoutParams lp = target.getLayoutParams();
        // Each setLayoutParams triggers another layout and another call here. Ignoring differences
        // of 1 px or less ends that cycle.
        if (Math.abs(lp.height - targetHeight) > 1) {
            lp.height = targetHeight;
            target.setLayoutParams(lp);
        }
    }

    /**
     * Computes the capped sheet height.
     *
     * @param screenHeight total screen height in pixels.
     * @param fraction     target share of the screen height.
     * @param isTablet     when true the result is further limited by {@link DialogUtils}.
     * @return capped height in pixels.
     */
    public static int computeHeight(int screenHeight, float fraction, boolean isTablet) {
        // Example: 2000 px at 0.62 gives 1240.
        int max = Math.round(screenHeight * fraction);
        return isTablet ? DialogUtils.clampWidth80(screenHeight, max) : max;
    }
}
