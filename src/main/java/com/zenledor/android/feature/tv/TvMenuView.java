package com.zenledor.android.feature.tv;

import com.zenledor.android.R;
import app.focus.FocusScaler;
import app.ui.common.LabelResources;
import app.ui.common.MenuItem;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The TV side menu — an expanding pane that widens to carry text labels when
 * focus enters it, and stays icon-only otherwise ({@link ExpandState}).
 */
public class TvMenuView extends LinearLayout {

    /**
     * Length of the width tween in milliseconds. It is used only when applyExpanded animates and
     * the menu already has a positive width.
     */
    private static final int WIDTH_ANIM_MS = 160;

    /** Tells the host a new item has become selected. */
    public interface SelectListener {
        void onItemSelected(String key);
    }

    /** Tells the host the menu expanded or collapsed. */
    public interface ExpandListener {
        void onExpandChanged(boolean expanded);
    }

    /**
     * This is the single source of truth for expanded or collapsed. applyExpanded only reads it,
     * and onFocusGained and onAttachedToWindow are the only places that change it.
     */
    private final ExpandState expandState = new ExpandState();

    // Views cached once in the constructor.
    private final View headerView;
    private final TextView titleView;
    private final ViewGroup itemContainer;
    /**
     * Item key to row view, in menu order. With a duplicate key the later row replaces the earlier
     * one here, so only the later row can be selected or offered focus, though both stay rendered.
     */
    private final Map itemViews = new LinkedHashMap();
    /**
     * Holds the label of every inflated row, duplicates included, so expanding shows all of them.
     */
    private final List labelViews = new ArrayList();
    /**
     * Kept in a field so onDetachedFromWindow removes the same instance that onAttachedToWindow
     * added.
     */
    private final ViewTreeObserver.OnGlobalFocusChangeListener focusListener =
            (oldFocus, newFocus) -> onGlobalFocusChanged(oldFocus, newFocus);

    private SelectListener selectListener;
    private ExpandListener expandListener;
    private String selectedKey;
    private ValueAnimator widthAnimator;

    public TvMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.tv_menu_view, this, true);
        this.itemContainer = findViewById(R.id.tv_menu_items);
        this.headerView = findViewById(R.id.tv_menu_header);
        this.titleView = findViewById(R.id.tv_menu_title);
    }

    /**
     * Replaces the rendered items and re-applies the selection.
     *
     * @param items The new ordered item list.
     */
    public void setItems(List<MenuItem> items) {
        itemContainer.removeAllViews();
        itemViews.clear();
        labelViews.clear();
        LayoutInflater inflater = LayoutInflater.from(getContext());
        for (final MenuItem item : items) {
            View v = inflater.inflate(R.layout.tv_nav_item, itemContainer, false);
            ((ImageView) v.findViewById(R.id.tv_nav_item_icon)).setImageResource(item.iconRes);
            TextView label = v.findViewById(R.id.tv_nav_item_label);
            label.setText(item.labelRes);
            v.setContentDescription(getContext().getString(item.labelRes));
            v.setOnClickListener(vv -> onItemClicked(item, vv));
            FocusScaler.applyFocusScale(v);
            itemContainer.addView(v);
            itemViews.put(item.key, v);
            labelViews.add(label);
        }
        // Re-applies the remembered key to the new rows. If that key no longer exists, every row
        // stays unselected, but the key is kept for a later setItems.
        setSelected(selectedKey);
        // Snaps the new rows to the current state without animating.
        applyExpanded(false);
    }

    /**
     * Marks the item with the given key as selected and all others as unselected.
     *
     * @param key The selected item key.
     */
    public void setSelected(String key) {
        selectedKey = key;
        for (Object o : itemViews.entrySet()) {
            Map.Entry entry = (Map.Entry) o;
            View v = (View) entry.getValue();
            v.setSelected(entry.getKey().equals(key));
        }
    }

    /**
     * Moves focus to the currently-selected item.
     *
     * @return {@code true} when focus was moved, {@code false} when no item is
     *         selected or it isn't currently focusable.
     */
    public boolean requestSelectedFocus() {
        View v = selectedKey == null ? null : (View) itemViews.get(selectedKey);
        return v != null && v.requestFocus();
    }

    /**
     * Reports whether the menu is expanded.
     *
     * @return {@code true} when the menu is expanded.
     */
    public boolean isExpanded() {
        return expandState.isExpanded();
    }

    /** Listens for the menu expanding or collapsing. */
    public void setOnExpandChange(ExpandListener listener) {
        this.expandListener = listener;
    }

    /** Listens for a menu item being activated. */
    public void setOnSelect(SelectListener listener) {
        this.selectListener = listener;
    }

    /** Starts tracking focus and syncs the expanded state. */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A global listener also sees focus moving to views outside the menu, which is what lets
        // the menu collapse.
        getViewTreeObserver().addOnGlobalFocusChangeListener(focusListener);
        // Reflect any focus that already moved here before we attached.
        expandState.setExpanded(hasFocus());
        applyExpanded(false);
    }

    /** Stops tracking focus and cancels a running width animation. */
    @Override
    protected void onDetachedFromWindow() {
        getViewTreeObserver().removeOnGlobalFocusChangeListener(focusListener);
        // Cancelled so that update callbacks stop rewriting layout params once the view is off the
        // window.
        if (widthAnimator != null) {
            widthAnimator.cancel();
        }
        super.onDetachedFromWindow();
    }

    /** When focus enters from outside, offers only the selected item. */
    @Override
    public void addFocusables(ArrayList views, int direction, int focusableMode) {
        View v = selectedKey == null ? null : (View) itemViews.get(selectedKey);
        // While focus is outside the menu, only the selected row is offered, so entering the menu
        // lands on it rather than on the nearest row. Once inside, or when that row is missing,
        // hidden or unfocusable, the normal search over all rows applies.
        if (!hasFocus() && v != null && v.isFocusable()
                && v.getVisibility() == View.VISIBLE) {
            views.add(v);
            return;
        }
        super.addFocusables(views, direction, focusableMode);
    }

    /** Keeps the d-pad inside the menu: up/down never leaks into the page. */
    @Override
    public View focusSearch(View focused, int direction) {
        View next = super.focusSearch(focused, direction);
        // Up or down from inside the menu toward a target outside it, or toward no target at all
        // (null), keeps the current focus. Left and right may still leave the menu.
        if ((direction == FOCUS_UP || direction == FOCUS_DOWN)
                && isDescendantOf(focused) && !isDescendantOf(next)) {
            return focused;
        }
        return next;
    }

    /** Collapses or expands to match the new focus owner. */
    private void onGlobalFocusChanged(View oldFocus, View newFocus) {
        // Only the new owner matters; expansion depends on where focus is now, not where it came
        // from.
        onFocusGained(newFocus);
    }

    /**
     * Mirrors the activated menu item to the selected state and notifies the host.
     *
     * @param item The activated item.
     * @param v    The item's view.
     */
    private void onItemClicked(MenuItem item, View v) {
        setSelected(item.key);
        SelectListener listener = selectListener;
        if (listener != null) {
            listener.onItemSelected(item.key);
        }
    }

    /**
     * Expands the menu when {@code newFocus} is in its hierarchy, collapses it
     * otherwise.
     *
     * @param newFocus The view that just gained focus.
     */
    private void onFocusGained(View newFocus) {
        boolean entering = isDescendantOf(newFocus);
        // Moving between rows inside the menu changes nothing, so no animation runs and the
        // listener is not called.
        if (!expandState.setExpanded(entering)) {
            return;
        }
        applyExpanded(true);
        ExpandListener listener = expandListener;
        if (listener != null) {
            listener.onExpandChanged(expandState.isExpanded());
        }
    }

    /**
     * Walks {@code view}'s ancestry to ask whether it lives under this menu.
     *
     * @param view The view to test, possibly {@code null}.
     * @return {@code true} when {@code view} is the menu itself or a descendant.
     */
    private boolean isDescendantOf(View view) {
        View v = view;
        while (v != null) {
            if (v == this) {
                return true;
            }
            ViewParent parent = v.getParent();
            // The walk ends at the hierarchy root, whose parent is not a View.
            v = parent instanceof View ? (View) parent : null;
        }
        return false;
    }

    /**
     * Applies the menu's expanded/collapsed state to labels and layout.
     *
     * @param animate Whether to animate the width change when it was already sized.
     */
    private void applyExpanded(boolean animate) {
        boolean expanded = expandState.isExpanded();
        int labelVisibility = expanded ? View.VISIBLE : View.GONE;
        if (expanded) {
            // The whole menu carries a spoken label only while expanded.
            LabelResources.setAccessibleLabel(this, R.string.tv_side_menu);
        } else {
            LabelResources.clearContentDescription(this);
        }
        titleView.setVisibility(labelVisibility);
        // Icon-only rows center their icon; expanded rows left-align icon + label.
        ((LinearLayout) headerView).setGravity(expanded
                ? Gravity.START | Gravity.CENTER_VERTICAL : Gravity.CENTER);
        for (Object o : labelViews) {
            ((TextView) o).setVisibility(labelVisibility);
        }
        // Casts to LinearLayout, so the root of tv_nav_item must be a LinearLayout, just as the
        // header must be.
        for (Object o : itemViews.values()) {
            ((LinearLayout) o).setGravity(expanded
                    ? Gravity.START | Gravity.CENTER_VERTICAL : Gravity.CENTER);
        }
        ViewGroup.LayoutParams params = getLayoutParams();
        // There are no params before the view has a parent. The width is applied later, from
        // onAttachedToWindow.
        if (params == null) {
            return;
        }
        // For example, 240 dp at density 2.0 gives 480 px, and 72 dp at density 1.5 gives 108 px.
        int targetPx = Math.round(expandState.getWidthDp()
                * getResources().getDisplayMetrics().density);
        // Cancelling first means a reversal mid-tween starts from the intermediate width the last
        // frame wrote.
        if (widthAnimator != null) {
            widthAnimator.cancel();
        }
        // A width of 0 or below, such as MATCH_PARENT (-1) or WRAP_CONTENT (-2), is not a pixel
        // value to tween from, so the target is set directly.
        if (!animate || params.width <= 0) {
            params.width = targetPx;
            setLayoutParams(params);
            return;
        }
        widthAnimator = ValueAnimator.ofInt(params.width, targetPx)
                .setDuration(WIDTH_ANIM_MS);
        widthAnimator.addUpdateListener(animation -> onWidthAnimated(animation));
        widthAnimator.start();
    }

    /**
     * Applies one width-animation frame to the menu's layout params.
     *
     * @param animation The running value animator.
     */
    private void onWidthAnimated(ValueAnimator animation) {
        ViewGroup.LayoutParams params = getLayoutParams();
        params.width = (Integer) animation.getAnimatedValue();
        setLayoutParams(params);
    }
}
