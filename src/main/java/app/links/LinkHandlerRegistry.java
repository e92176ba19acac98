package app.links;

import com.zenledor.android.feature.links.LinkFilterSelection;

/**
 * Holds a single {@link LinkFilterSelection} instance, {@link LinkFilterSelection#EMPTY}
 * when none is set
 */
public abstract class LinkHandlerRegistry {

    /**
     * volatile makes a selection set on one thread visible to others; the field is never null.
     */
    private static volatile LinkFilterSelection selection = LinkFilterSelection.EMPTY;

    public static LinkFilterSelection getFilterSelection() {
        return selection;
    }

    /**
     * Sets the selection
     *
     * @param newSelection a selection, or {@code null} to reset to
     * {@link LinkFilterSelection#EMPTY}
     */
    public static void setFilterSelection(final LinkFilterSelection newSelection) {
        selection = newSelection != null ? newSelection : LinkFilterSelection.EMPTY;
    }
}
