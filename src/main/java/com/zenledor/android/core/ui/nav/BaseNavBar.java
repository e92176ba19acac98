/*
 * Shows one tappable view per navigation destination in a row or column, and restyles every item
 * whenever the selected key changes. setItems replaces the item views. select stores the key and
 * calls updateSelection, which sets each item's icon, tint, indicator background, elevation and
 * size. It then lets the subclass hook styleItem edit the same indicator layout params before they
 * are applied. Taps go through onItemClicked, which notes whether the item was already selected,
 * moves the selection, then tells the listener. items and itemViews are parallel lists matched by
 * index.
 */
package com.zenledor.android.core.ui.nav;

import androidx.interpolator.view.animation.FastOutSlowInInterpolator;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.transition.TransitionManager;

import com.zenledor.android.R;

import java.util.ArrayList;
import java.util.List;

import navigation.NavDestination;

abstract class BaseNavBar extends LinearLayout implements NavBar {

    /**
     * Matched to itemViews by index in updateSelection, so setItems always clears and fills both
     * together.
     */
    private final List<NavDestination> items = new ArrayList<>();
    private final List<View> itemViews = new ArrayList<>();
    private OnSelectListener listener;
    /**
     * Null until the first select call; a key that matches no destination leaves every item
     * unselected.
     */
    private String selectedKey;

    BaseNavBar(Context context, AttributeSet attrs, int orientation) {
        super(context, attrs);
        setOrientation(orientation);
        setBackgroundResource(R.drawable.navrail_bar);
        // Clipping is off so children, such as an indicator lifted by a negative margin and its
        // shadow, can draw past their bounds.
        setClipChildren(false);
        setClipToPadding(false);
        // The outline shadow colour setters exist only from API 28, so older devices keep the
        // default shadow colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            setOutlineSpotShadowColor(ContextCompat.getColor(context, R.color.shadow_soft));
        }
    }

    /**
     * The layout each item is inflated from; it must contain views with the ids label, indicator
     * and icon, which this class looks up.
     */
    protected abstract int getLayoutId();

    /** Applies the variant's selected or unselected look to one item. */
    protected abstract void styleItem(View view, View oval, boolean selected);

    @Override
    public View asView() {
        return this;
    }

    @Override
    public void setItems(List list) {
        // Only the item views are removed, so other children added by a subclass (the rail's
        // wrapper layout) stay in place.
        for (View itemView : itemViews)
            removeView(itemView);
        items.clear();
        itemViews.clear();
        items.addAll(list);

        LayoutInflater inflater = LayoutInflater.from(getContext());
        for (NavDestination item : (List<NavDestination>) list) {
            // Not attached here, so the view gets this layout's params but is added only after its
            // label, shadow and click handler are set.
            View view = inflater.inflate(getLayoutId(), this, false);
            ((TextView) view.findViewById(R.id.label)).setText(item.label);
            view.setContentDescription(getResources().getString(item.label));
            View oval = view.findViewById(R.id.indicator);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                int shadowColor = ContextCompat.getColor(getContext(), R.color.secondary_dark);
                oval.setOutlineSpotShadowColor(shadowColor);
                oval.setOutlineAmbientShadowColor(shadowColor);
            }
            // The lambda captures the destination, so a click reports it without looking up an
            // index.
            view.setOnClickListener(v -> onItemClicked(item, v));
            addView(view);
            itemViews.add(view);
        }
        // New views start in their inflated look; the current selection is reapplied without
        // animation. With no key yet, they stay unstyled until select is called.
        if (selectedKey != null)
            updateSelection(false);
    }

    @Override
    public void select(String key, boolean animate) {
        // Reselecting the same key without animation does nothing; with animate true the styling
        // runs again. key must be non-null because equals is called on it.
        if (key.equals(selectedKey) && !animate)
            return;
        selectedKey = key;
        // A transition needs a laid-out start state, so before the first layout the change is
        // applied immediately.
        updateSelection(animate && isLaidOut());
    }

    @Override
    public void setOnSelect(OnSelectListener onSelect) {
        listener = onSelect;
    }

    private void onItemClicked(NavDestination item, View view) {
        view.performHapticFeedback(android.view.HapticFeedbackConstants.KEYBOARD_TAP);
        // Computed before select, because select overwrites selectedKey.
        boolean reselected = item.key.equals(selectedKey);
        select(item.key, true);
        if (listener != null)
            listener.onSelect(item.key, reselected);
    }

    private void updateSelection(boolean animate) {
        // beginDelayedTransition records the current state; the changes made below become the end
        // state, animated over 250 ms.
        if (animate)
            TransitionManager.beginDelayedTransition(this,
                    new androidx.transition.AutoTransition().setDuration(250L).setInterpolator(new FastOutSlowInInterpolator()));

        int inactiveColor = ContextCompat.getColor(getContext(), R.color.text_default);
        int activeColor = ContextCompat.getColor(getContext(), R.color.primary_text);
        int activeSide = getResources().getDimensionPixelSize(R.dimen.navbar_oval_width);
        int inactiveSide = getResources().getDimensionPixelSize(R.dimen.navbar_oval_width_collapsed);

        for (int i = 0; i < items.size(); i++) {
            NavDestination item = items.get(i);
            View view = itemViews.get(i);
            boolean selected = item.key.equals(selectedKey);

            ImageView icon = view.findViewById(R.id.icon);
            icon.setImageResource(selected ? item.selectedIcon : item.icon);
            icon.setColorFilter(selected ? activeColor : inactiveColor);

            view.setSelected(selected);
            View oval = view.findViewById(R.id.indicator);
            // Resource 0 removes the background, so unselected items show no indicator shape.
            oval.setBackgroundResource(selected ? R.drawable.navrail_oval : 0);
            oval.setElevation(selected ? getResources().getDimension(R.dimen.elevation_xs) : 0f);

            ViewGroup.LayoutParams p = oval.getLayoutParams();
            p.width = selected ? activeSide : inactiveSide;
            p.height = selected ? activeSide : inactiveSide;
            // styleItem runs before setLayoutParams, so its edits to the same params object
            // (gravity, margin) take effect together with the new size.
            styleItem(view, oval, selected);
            oval.setLayoutParams(p);
        }
    }
}
