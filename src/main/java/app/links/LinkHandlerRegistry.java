package app.links;

import com.zenledor.android.feature.links.LinkFilterSelection;

/**
 * Holds a single {@link LinkFilterSelection} instance, {@link LinkFilterSelection#EMPTY}
 * when none is set
 */
public abstract class LinkHandlerRegistry {

    /**
     * volatile makes a handler set on one thread visible to others; the field is never null.
     */
    private static volatile LinkFilterSelection handler = LinkFilterSelection.EMPTY;

    public static LinkFilterSelection getHandler() {
        return handler;
    }

    /**
     * Sets the handler
     *
     * @param newHandler a handler, or {@code null} to reset to
     * {@link LinkFilterSelection#EMPTY}
     */
    public static void setHandler(final LinkFilterSelection newHandler) {
        handler = newHandler != null ? newHandler : LinkFilterSelection.EMPTY;
    }
}
