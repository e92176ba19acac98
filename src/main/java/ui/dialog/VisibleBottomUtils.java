/*
 * Returns the lowest on-screen y coordinate of a view's window that system UI and keyboard leave
 * visible. With no keyboard shown, this is the bottom of the visible display frame. With a
 * keyboard shown, the result is capped at the root view's bottom minus the keyboard inset, and
 * that cap is remembered per root view. A later pass that reports a zero keyboard inset therefore
 * reuses the last cap.
 */
package ui.dialog;

import android.graphics.Rect;
import android.view.View;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Utility for measuring the bottom-most visible screen coordinate of a view's window,
 * remembering the last inset-based bottom per root view.
 */
public abstract class VisibleBottomUtils
{

    /**
     * Weak keys let root views that are no longer in use be garbage-collected.
     */
    private static final Map heightCache = new WeakHashMap();

    public static int getVisibleBottom(View anchorView, Rect temp)
    {
        anchorView.getWindowVisibleDisplayFrame(temp);
        View rootView = anchorView.getRootView();
        WindowInsetsCompat insets = ViewCompat.getRootWindowInsets(rootView);
        if (insets == null || !insets.isVisible(WindowInsetsCompat.Type.ime()))
        {
            // The remembered cap is forgotten once the keyboard hides or insets are unavailable.
            heightCache.remove(rootView);
            return temp.bottom;
        }
        int[] pos = new int[2];
        rootView.getLocationOnScreen(pos);
        int maxHeight = pos[1] + rootView.getHeight();
        int imeBottom = insets.getInsets(WindowInsetsCompat.Type.ime()).bottom;
        Integer cached = (Integer)heightCache.get(rootView);
        int cachedHeight = cached == null ? -1 : cached.intValue();
        // For example, a root bottom of 2000 and a keyboard inset of 800 give a cap of 1200. A
        // zero inset keeps the cached value, or -1 if there is none.
        cachedHeight = resolveBottom(maxHeight, imeBottom, cachedHeight);
        if (cachedHeight >= 0)
        {
            heightCache.put(rootView, cachedHeight);
        }
        return clampHeight(temp.bottom, cachedHeight);
    }

    static int clampHeight(int visibleBottom, int maxHeight)
    {
        // A negative cap means none is known, so the visible bottom is returned unchanged.
        return maxHeight >= 0 ? Math.min(visibleBottom, maxHeight) : visibleBottom;
    }

    static int resolveBottom(int maxHeight, int imeBottom, int currentHeight)
    {
        return imeBottom > 0 ? maxHeight - imeBottom : currentHeight;
    }
}
