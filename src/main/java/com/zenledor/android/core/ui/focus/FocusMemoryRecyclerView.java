package com.zenledor.android.core.ui.focus;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

/**
 * Remembers the focused item of a row under its row key and gives focus back
 * to that item when the row regains focus.
 *
 * <p>Set {@link #setRowKey(String)} to opt in; without a row key the view behaves
 * like a normal {@link RecyclerView}. The shared memory can be replaced with
 * {@link #setFocusMemory}.
 */
public class FocusMemoryRecyclerView extends RecyclerView {
    // Remembers the last focused adapter position for each row key.
    private FocusMemory focusMemory = FocusMemory.getInstance();

    // Identifies this row in the focus memory; null turns focus memory off.
    private String rowKey;

    // Listener installed to re-establish focus after the next layout pass;
    // null when no focus request is pending.
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;

    public FocusMemoryRecyclerView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FocusMemoryRecyclerView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Descendants are offered focus first; the RecyclerView takes focus itself only when none
        // of them does.
        setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);
    }

    /**
     * Focus entering from outside sees only the remembered item as a candidate, so a focus search
     * lands on it. Without one it sees every focusable child.
     */
    @Override
    public void addFocusables(final ArrayList views, final int direction, final int focusableMode) {
        // If the RecyclerView currently has focus, keep the default behavior
        if (isRowKeySet() && !hasFocus()) {
            // If a view was remembered, add it, rather than all the focusable
            // views.
            final var rememberedView = findRememberedView();
            if (rememberedView != null) {
                rememberedView.addFocusables(views, direction, focusableMode);
                return;
            }
        }

        super.addFocusables(views, direction, focusableMode);
    }

    public String getRowKey() {
        return rowKey;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Drop any pending listener so it cannot run after the view is gone.
        removeLayoutListener();
        super.onDetachedFromWindow();
    }

    @Override
    public void requestChildFocus(final View child, final View focused) {
        // super runs first so the new focus is in place before the position is recorded.
        super.requestChildFocus(child, focused);

        // Memory and row re-layout behavior is opt-in per row key
        if (rowKey == null) {
            return;
        }
        // Remember the revised focus position
        final var position = getChildAdapterPosition(child);
        if (position == -1) {
            return; // the child has no adapter position
        }
        // This overwrites the position for this row key in the shared memory, which is also
        // visible to any other row using the same key.
        focusMemory.remember(rowKey, position);
        // If the revised cursor spot is in view, we are done.
        if (isFullyVisible(child)) {
            return;
        }
        // Else, move the row to the child's position
        smoothScrollToPosition(position);
    }

    @Override
    public boolean requestFocus(final int direction, final Rect previouslyFocusedRect) {
        // Only entry from outside is redirected; moves within an already focused row keep the
        // default behaviour.
        if (isRowKeySet() && !hasFocus()) {
            // Try to re-establish focus; if that succeeds, we are done
            if (restoreFocus()) {
                return true;
            }
        }
        return super.requestFocus(direction, previouslyFocusedRect);
    }

    public void setFocusMemory(final FocusMemory focusMemory) {
        // Positions held by the previous memory are not carried over.
        this.focusMemory = focusMemory;
    }

    public void setRowKey(final String rowKey) {
        // null switches remembering off but leaves stored positions in the memory.
        this.rowKey = rowKey;
    }

    /**
     * Viewing boundary check of the child.
     */
    private boolean isFullyVisible(final View view) {
        final var leftInView = view.getLeft() >= getPaddingLeft();
        final var rightInView = view.getRight() <= getWidth() - getPaddingRight();
        final var topInView = view.getTop() >= getPaddingTop();
        final var bottomInView = view.getBottom() <= getHeight() - getPaddingBottom();
        // Bounds are compared against the padded area, so a partly clipped child counts as not
        // visible.
        return leftInView && rightInView && topInView && bottomInView;
    }

    /**
     * Returns the remembered focus position from the {@link FocusMemory}, or
     * {@code -1} when there is no adapter, no items, or no remembered position
     * within the adapter's range.
     */
    private int getRememberedPosition() {
        final var nAdapter = getAdapter();
        if ((nAdapter == null) || (nAdapter.getItemCount() == 0)) {
            return -1;
        }
        final var position = focusMemory.recall(rowKey, -1);
        // Stale positions are rejected; for example, a remembered 12 after the adapter shrinks to
        // 10 gives -1.
        if ((position < 0) || (position >= nAdapter.getItemCount())) {
            return -1;
        }
        return position;
    }

    /**
     * Installs a one-shot global layout listener that, after the next layout,
     * gives focus to the remembered item (or the first child when the
     * remembered item is still not attached). Used when the remembered item is
     * not currently attached as a child of the RecyclerView.
     */
    private void installLayoutListener() {
        // Only one pending listener at a time; drop any earlier one.
        removeLayoutListener();

        layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself first, so it runs once even if requestFocus triggers
                // another layout.
                FocusMemoryRecyclerView.this.removeLayoutListener();

                // The item to focus now that the layout is settled.
                final var target = findRememberedView();
                // The row's current first child, used when the remembered item is missing.
                final var firstChild = getChildCount() > 0 ? getChildAt(0) : null;
                // Decide where focus should land from what is currently available.
                final var choice = FocusMemory.resolveTarget(target != null, firstChild != null);
                // resolveTarget returns REMEMBERED only when target is non-null, and FIRST_CHILD
                // only when firstChild is non-null.
                if (choice == FocusMemory.FocusTarget.REMEMBERED) {
                    target.requestFocus();
                } else if (choice == FocusMemory.FocusTarget.FIRST_CHILD) {
                    firstChild.requestFocus();
                }
            }
        };

        getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    /**
     * Re-establishes focus on the remembered item. When that item is already
     * attached, focus goes directly there. Otherwise the row is moved to its
     * position and a one-shot layout listener finishes the focusing once the
     * item is laid out.
     *
     * @return true when focus was (re)established or a re-establish is pending.
     */
    private boolean restoreFocus() {
        // If there is no remembered position, just run the normal focus search.
        final var position = getRememberedPosition();
        final var layoutManager = getLayoutManager();
        if ((position == -1) || (layoutManager == null)) {
            return false;
        }

        // Fast path: the remembered item is already attached to the row.
        final var rememberedView = findRememberedView();
        if (rememberedView != null) {
            // If the attached item refuses focus, false lets requestFocus fall back to the default
            // search.
            return rememberedView.requestFocus();
        }

        scrollToPosition(position);

        // Focus the item once the RecyclerView is done measuring/laying out.
        installLayoutListener();
        // true is returned while focus is still pending, so the default search does not also run
        // and grab another child.
        return true;
    }

    /**
     * Returns whether a {@link #rowKey} has been set, ie the row is Opt-In.
     */
    private boolean isRowKeySet() {
        return rowKey != null;
    }

    /**
     * Returns the child view currently bound to the remembered position, or
     * {@code null} when that item is not currently attached to the row.
     */
    private View findRememberedView() {
        final var position = getRememberedPosition();
        final var layoutManager = getLayoutManager();
        if ((position == -1) || (layoutManager == null)) {
            return null;
        }
        return layoutManager.findViewByPosition(position);
    }

    /**
     * Detaches the pending layout listener, if any, and clears it.
     */
    private void removeLayoutListener() {
        if (layoutListener == null) {
            return;
        }
        final var observer = getViewTreeObserver();
        // A dead observer throws on removal, so it is skipped; the field is cleared either way so
        // nothing is removed twice.
        if (observer.isAlive()) {
            observer.removeOnGlobalLayoutListener(layoutListener);
        }
        layoutListener = null;
    }
}
