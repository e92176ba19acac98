/*
 * Builds the content view for a screen that shows a navigation rail with all destinations next to
 * the screen's own view. wrap nests the view in a body frame inside an outer stage frame and adds
 * the rail above it. A selection opens the matching home tab. An insets listener on the stage
 * gives RailInsets the system bar insets, then passes the body only the insets left after the
 * start side is taken out.
 */
package com.zenledor.android.core.ui.nav;

import app.deeplink.Navigator;

import navigation.NavDestinations;
import navigation.RailInsets;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.zenledor.android.R;

public abstract class NavRailWrapper {

    /**
     * Wraps view in a layout with a navigation rail along its start edge and
     * returns the layout to use as the content view.
     */
    public static View wrap(Activity activity, View view, String selectedKey) {
        FrameLayout stage = new FrameLayout(activity);
        stage.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // The background moves to the stage so it spans behind the rail too; clearing it on the
        // view keeps it from being drawn twice.
        Drawable background = view.getBackground();
        if (background != null) {
            stage.setBackground(background);
            view.setBackground(null);
        }
        FrameLayout body = new FrameLayout(activity);
        // The view keeps its own layout params if it has any; otherwise it fills the body.
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        body.addView(view, lp != null
                ? lp
                : new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
        stage.addView(body, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        NavRailBar rail = (NavRailBar) LayoutInflater.from(activity)
                .inflate(R.layout.screen_navrail, stage, false);
        // Added after the body, so the rail draws on top of it.
        stage.addView(rail);
        rail.setItems(NavDestinations.ALL);
        // No animation here: the rail is not laid out yet, so select would skip the transition
        // anyway.
        rail.select(selectedKey, false);
        rail.setOnSelect((key, reselected) -> navigateTo(activity, key, reselected));

        ViewCompat.setOnApplyWindowInsetsListener(stage,
                (v, insets) -> applyInsets(rail, body, v, insets));
        return stage;
    }

    /** Opens the tab for key; a reselection is handled the same way. */
    private static void navigateTo(Activity activity, String key, boolean reselected) {
        // reselected is ignored, so tapping the current tab opens it again, the same as any other
        // tab.
        Navigator.openHomeTab(activity, key);
    }

    private static WindowInsetsCompat applyInsets(NavRailBar rail, FrameLayout body, View stage,
            WindowInsetsCompat windows) {
        Insets system = windows.getInsets(WindowInsetsCompat.Type.systemBars());
        boolean rtl = stage.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
        RailInsets.apply(rail, body, system, rtl);
        // Only the start-side system inset is removed: the right one in RTL, the left one
        // otherwise. The body's children still receive the top, bottom and end insets.
        ViewCompat.dispatchApplyWindowInsets(body, rtl
                ? windows.inset(0, 0, system.right, 0)
                : windows.inset(system.left, 0, 0, 0));
        // Returning CONSUMED stops the default dispatch, so the body gets only the trimmed insets
        // passed above.
        return WindowInsetsCompat.CONSUMED;
    }
}
