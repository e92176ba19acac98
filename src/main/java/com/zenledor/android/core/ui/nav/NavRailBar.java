/*
 * Vertical variant of the bar, with items stacked from the top and centred across its width. The
 * selected item's label is tinted with the primary colour and the others use the default text
 * colour. The constructor inflates wrapper_navrail as a child before any items are added. Because
 * setItems removes only item views, that child survives every rebuild.
 */
package com.zenledor.android.core.ui.nav;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.zenledor.android.R;

public final class NavRailBar extends BaseNavBar {

    public NavRailBar(Context context, AttributeSet attrs) {
        super(context, attrs, LinearLayout.VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
        int i2 = getResources().getDimensionPixelSize(R.dimen.navbar_item_area);
        // Top and bottom padding is twice the side padding, both based on navbar_item_area.
        setPadding(i2, i2 * 2, i2, i2 * 2);
        LayoutInflater.from(context).inflate(R.layout.wrapper_navrail, this, true);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.view_nav_item_rail;
    }

    @Override
    protected void styleItem(View view, View oval, boolean selected) {
        TextView label = view.findViewById(R.id.label);
        label.setTextColor(ContextCompat.getColor(getContext(),
                selected ? R.color.colorPrimary : R.color.text_default));
    }
}
