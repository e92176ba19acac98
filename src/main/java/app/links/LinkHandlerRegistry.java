package app.links;

import com.zenledor.android.feature.links.LinkSelection2;

/**
 * Holds a single {@link LinkSelection2} instance, {@link LinkSelection2#EMPTY}
 * when none is set
 */
public abstract class LinkHandlerRegistry {

    /**
     * volatile makes a handler set on one thread visible to others; the field is never null.
     */
    private static volatile LinkSelection2 handler = LinkSelection2.EMPTY;

    public static LinkSelection2 getHandler() {
        return handler;
    }

    /**
     * Sets the handler
     *
     * @param newHandler a handler, or {@code null} to reset to
     * {@link LinkSelection2#EMPTY}
     */
    public static void setHandler(final LinkSelection2 newHandler) {
        handler = newHandler != null ? newHandler : LinkSelection2.EMPTY;
    }
}
