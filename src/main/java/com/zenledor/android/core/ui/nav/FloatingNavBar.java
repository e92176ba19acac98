/*
 * Horizontal, vertically centred variant of the bar. A selected item shows its label, and its
 * indicator moves to the top centre, lifted above the edge by a negative top margin. Unselected
 * items hide the label and centre the indicator with no margin.
 */
package com.zenledor.android.core.ui.nav;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.zenledor.android.R;

public final class FloatingNavBar extends BaseNavBar {

    public FloatingNavBar(Context context, AttributeSet attrs) {
        super(context, attrs, LinearLayout.HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // Padding of navbar_item_area on the left and right only; none on the top or bottom.
        int i2 = getResources().getDimensionPixelSize(R.dimen.navbar_item_area);
        setPadding(i2, 0, i2, 0);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.view_nav_item_floating;
    }

    @Override
    protected void styleItem(View view, View oval, boolean selected) {
        view.findViewById(R.id.label).setVisibility(selected ? View.VISIBLE : View.GONE);
        // The cast requires the indicator in view_nav_item_floating to sit directly inside a
        // FrameLayout.
        FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) oval.getLayoutParams();
        p.gravity = selected ? Gravity.CENTER_HORIZONTAL | Gravity.TOP : Gravity.CENTER;
        // A negative margin pulls the oval up past the item's top; it stays visible because
        // BaseNavBar turns off child clipping.
        p.topMargin = selected ? -getResources().getDimensionPixelSize(R.dimen.navbar_float_lift) : 0;
    }
}
