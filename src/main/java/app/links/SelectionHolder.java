package app.links;

/**
 * Process-wide, in-memory holder for a chosen link and / or subtitle.
 * The caller clears both via {@link #clear()} once it has read them.
 *
 * <p>One instance per process via {@link #getInstance()}. Fields are
 * {@code volatile} so a value written on one thread is visible on another.
 */
public final class SelectionHolder {

    private static final SelectionHolder INSTANCE = new SelectionHolder();

    private volatile PlayerApp link;
    private volatile ShareTarget subtitle;

    public static SelectionHolder getInstance() {
        return INSTANCE;
    }

    /** Clears both fields. */
    public void clear() {
        // The two stores are separate volatile writes, not one atomic step, so another thread can
        // briefly see the link cleared while the subtitle is still set.
        link = null;
        subtitle = null;
    }

    /** Whether a link and/or subtitle is currently held. */
    public boolean hasSelection() {
        return link != null || subtitle != null;
    }

    public PlayerApp getLink() {
        return link;
    }

    public ShareTarget getSubtitle() {
        return subtitle;
    }

    public void setLink(PlayerApp selected) {
        this.link = selected;
    }

    public void setSubtitle(ShareTarget chosen) {
        this.subtitle = chosen;
    }
}
