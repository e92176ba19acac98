/*
 * A horizontal header row whose layout is inflated into itself, so the inflated children become
 * children of this LinearLayout. setHeader sets the icon and title, and shows the action only when
 * a click listener is given. setAccessory swaps the content of a separate slot and reveals it.
 */
package com.zenledor.android.feature.home;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.DrawableRes;

import com.zenledor.android.R;

/**
 * Section header with an icon, a title, an optional action and an accessory slot.
 */
public final class SectionHeaderView extends LinearLayout {

    private final ImageView icon;
    private final TextView title;
    private final FrameLayout accessory;
    private final TextView action;

    public SectionHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        // Inflation must happen before the findViewById calls, because the child views exist only
        // once the layout is attached to this view.
        LayoutInflater.from(context).inflate(R.layout.view_section_header, this, true);
        icon = findViewById(R.id.section_icon);
        title = findViewById(R.id.section_title);
        accessory = findViewById(R.id.section_accessory);
        action = findViewById(R.id.section_action);
    }

    /** Applies one section's display contract, including optional action accessibility labeling. */
    public void setHeader(@DrawableRes int iconRes, CharSequence text, OnClickListener onActionClick) {
        icon.setImageResource(iconRes);
        title.setText(text);
        // A null listener hides the action and clears both its listener and its description, so
        // reusing a header drops any earlier action. A non-null listener gets a "see all"
        // description formatted with the title.
        action.setVisibility(onActionClick == null ? GONE : VISIBLE);
        action.setOnClickListener(onActionClick);
        action.setContentDescription(onActionClick == null ? null :
                getContext().getString(R.string.see_all_section, text));
    }

    /** Replaces the accessory content and shows the slot. */
    public void setAccessory(View view) {
        // Clearing first keeps exactly one child in the slot. The view passed in must not already
        // have a parent, or addView throws.
        accessory.removeAllViews();
        accessory.addView(view);
        accessory.setVisibility(VISIBLE);
    }
}
