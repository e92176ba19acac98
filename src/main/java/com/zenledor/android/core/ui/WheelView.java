/*
 * Turns a RecyclerView into a five-row picker. onMeasure fixes the height to five rows, and two
 * rows of padding above and below let the first and last items reach the middle. LinearSnapHelper
 * settles scrolling on the row nearest the center. Every scroll frame restyles visible rows by
 * their distance from the center. When scrolling goes idle, the snapped row becomes the selection
 * and the listener is told if it changed. Tapping a row scrolls it to center through the
 * overridden smoothScrollToPosition, so the selection updates only once that scroll settles.
 */
package com.zenledor.android.core.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.LinearSnapHelper;

import com.zenledor.android.R;

import java.util.Collections;
import java.util.List;

/**
 * Wheel picker: a vertically scrolling list snapping to a centered selection, with rows scaled,
 * faded and recolored by their distance from the center.
 */
public final class WheelView extends RecyclerView {

    public interface OnSelectedListener {
        void onSelected(int index);
    }

    private final WheelAdapter adapter = new WheelAdapter();
    private final LinearLayoutManager layoutManager;
    private final LinearSnapHelper snapHelper = new LinearSnapHelper();
    /**
     * One row is 44dp; both the padding and the measured height are multiples of this.
     */
    private final int itemHeight;
    private final int selectedColor;
    private final int unselectedColor;

    private OnSelectedListener selectedListener;
    /**
     * Set directly by setItems without notifying the listener; later changes come only from idle
     * scroll states.
     */
    private int selectedPosition;

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);

        itemHeight = Math.round(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 44, getResources().getDisplayMetrics()));
        selectedColor = ContextCompat.getColor(context, R.color.accent);
        unselectedColor = ContextCompat.getColor(context, R.color.text_tertiary);

        layoutManager = new LinearLayoutManager(context);
        setLayoutManager(layoutManager);
        setAdapter(adapter);
        setHasFixedSize(true);
        setOverScrollMode(OVER_SCROLL_NEVER);
        // Without this, rows scrolled into the padding would be clipped instead of showing above
        // and below the center.
        setClipToPadding(false);
        // Padding so the first/last items can be centered (2 rows above/below the 5-row viewport).
        setPadding(0, itemHeight * 2, 0, itemHeight * 2);

        snapHelper.attachToRecyclerView(this);
        // No item animator is used, so data changes do not animate and fight the per-frame scale
        // and alpha styling.
        setItemAnimator(null);

        addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // The selection is read only once scrolling stops, not on every frame.
                if (newState == SCROLL_STATE_IDLE) updateSelectionFromCenter();
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // This runs on every scroll frame, so styling follows the finger continuously.
                styleVisibleItems();
            }
        });
    }

    public int getSelected() {
        return selectedPosition;
    }

    public void setItems(List<String> labels, int selected) {
        // The caller's list is stored as-is, not copied; later edits to it show up after the next
        // notify.
        adapter.items = labels;
        adapter.notifyDataSetChanged();
        selectedPosition = clampPosition(selected);
        // Offset 0 places the row at the top of the content area, just below the two-row padding,
        // which is the center row.
        layoutManager.scrollToPositionWithOffset(selectedPosition, 0);
        // Posting waits for layout, so the rows exist and have positions when they are styled.
        post(this::styleVisibleItems);
    }

    private int clampPosition(int position) {
        // Example: 10 items and position 12 gives 9; with no items the result is 0.
        return Math.max(0, Math.min(adapter.getItemCount() - 1, position));
    }

    private void updateSelectionFromCenter() {
        View centered = snapHelper.findSnapView(layoutManager);
        // Null means there is no laid-out row, such as with an empty list.
        if (centered == null) return;
        int position = layoutManager.getPosition(centered);
        // Settling back on the same row does not notify again.
        if (position != NO_POSITION && position != selectedPosition) {
            selectedPosition = position;
            if (selectedListener != null) selectedListener.onSelected(position);
        }
    }

    @Override
    public void smoothScrollToPosition(int position) {
        // Scrolls by the distance the snap helper computes for the row, so it lands centered.
        View target = layoutManager.findViewByPosition(position);
        if (target == null) {
            // A row that is not laid out falls back to the default scroll, which does not use the
            // snap distance.
            super.smoothScrollToPosition(position);
            return;
        }
        int[] distance = snapHelper.calculateDistanceToFinalSnap(layoutManager, target);
        if (distance != null) smoothScrollBy(distance[0], distance[1]);
    }

    /** Scales/fades/recolors rows by distance from center. */
    private void styleVisibleItems() {
        float center = getHeight() / 2f;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            float childCenter = (child.getTop() + child.getBottom()) / 2f;
            // Example: a row one row away gives t = 1 - 1 / 2.5 = 0.6, so the scale is about 0.888
            // and the alpha about 0.712. From 2.5 rows away, the scale stays at 0.72 and the alpha
            // at 0.28.
            float distance = Math.abs(childCenter - center) / itemHeight; // 0 at center, 1 per row away
            float t = Math.max(0f, 1f - distance / 2.5f);
            child.setScaleX(0.72f + (1f - 0.72f) * t);
            child.setScaleY(child.getScaleX());
            child.setAlpha(0.28f + 0.72f * t);
            // The cast holds because the adapter creates every row as a TextView.
            TextView label = (TextView) child;
            // Only a row within half a row of the center is highlighted, so at most one row
            // qualifies.
            boolean isCenter = distance < 0.5f;
            label.setTextColor(isCenter ? selectedColor : unselectedColor);
            // Deriving from the current typeface keeps the font family and switches only the weight.
            label.setTypeface(Typeface.create(label.getTypeface(), isCenter ? Typeface.BOLD : Typeface.NORMAL));
        }
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        // The incoming height spec is ignored, so the view is always exactly five rows tall.
        super.onMeasure(widthSpec, MeasureSpec.makeMeasureSpec(itemHeight * 5, MeasureSpec.EXACTLY));
    }

    public void setOnSelected(OnSelectedListener listener) {
        this.selectedListener = listener;
    }

    private final class WheelAdapter extends RecyclerView.Adapter<ItemHolder> {

        /**
         * Starts empty so that getItemCount works before setItems is called.
         */
        List<String> items = Collections.emptyList();

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            TextView label = new TextView(parent.getContext());
            // Every row has the fixed item height, which the distance math and the padding both
            // depend on.
            label.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, itemHeight));
            label.setGravity(Gravity.CENTER);
            label.setTypeface(ResourcesCompat.getFont(parent.getContext(), R.font.googlesansflex));
            label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);
            label.setIncludeFontPadding(false);
            label.setSingleLine(true);

            ItemHolder holder = new ItemHolder(label);
            label.setOnClickListener(v -> onItemClick(holder, v));
            return holder;
        }

        @Override
        public void onBindViewHolder(ItemHolder holder, int position) {
            ((TextView) holder.itemView).setText(items.get(position));
        }

        private void onItemClick(ItemHolder holder, View view) {
            // The position can be NO_POSITION while an update is pending; such a tap is ignored.
            int position = holder.getBindingAdapterPosition();
            if (position != NO_POSITION) smoothScrollToPosition(position);
        }
    }

    private static final class ItemHolder extends RecyclerView.ViewHolder {
        ItemHolder(View itemView) {
            super(itemView);
        }
    }
}
