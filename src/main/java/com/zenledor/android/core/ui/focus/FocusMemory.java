package com.zenledor.android.core.ui.focus;

import java.util.HashMap;
import java.util.Map;

/**
 * Remembers, per row key, which item in a row should be re-focused. A single
 * process-wide instance is shared by default.
 */
public final class FocusMemory {

    /**
     * Created eagerly. All rows using the default share one map, so row keys must be unique across
     * those rows.
     */
    private static final FocusMemory DEFAULT = new FocusMemory();

    /**
     * Resolves where focus should land when a target view is wanted: the
     * remembered {@link FocusTarget#REMEMBERED item} first, then the row's first
     * child, then nothing.
     */
    public static FocusMemory.FocusTarget resolveTarget(final boolean hasRemembered, final boolean hasFirstChild) {
        // A remembered item always wins; the first child is used only without one.
        if (hasRemembered) {
            return FocusTarget.REMEMBERED;
        }
        return hasFirstChild ? FocusTarget.FIRST_CHILD : FocusTarget.NONE;
    }

    /**
     * Returns the process-wide shared instance.
     */
    public static FocusMemory getInstance() {
        return DEFAULT;
    }

    /**
     * Maps each row key to the adapter position (item index) last focused in that
     * row, so focus can be restored even when a recycled view instance is rebound
     * to a different item.
     */
    private final Map rememberedPositions = new HashMap<>();

    /**
     * Forgets any remembered position for the given row key.
     */
    public void forget(final String rowKey) {
        if (rowKey != null) {
            rememberedPositions.remove(rowKey);
        }
    }

    /**
     * Returns the remembered position for a row key, or the given default when
     * the key is null or nothing has been remembered yet.
     */
    public int recall(final String rowKey, final int defaultValue) {
        if (rowKey == null) {
            return defaultValue;
        }
        // Values are put only by remember, as boxed ints, so the cast holds.
        final var remembered = (Integer) rememberedPositions.get(rowKey);
        return remembered != null ? remembered : defaultValue;
    }

    /**
     * Remembers the focused adapter position for a row key. Null keys or
     * negative positions are ignored.
     */
    public void remember(final String rowKey, final int position) {
        if ((rowKey == null) || (position < 0)) {
            return;
        }
        // A later call for the same key replaces the earlier position.
        rememberedPositions.put(rowKey, position);
    }

    public enum FocusTarget {
        REMEMBERED,
        FIRST_CHILD,
        NONE
    }
}
