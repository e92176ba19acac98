/*
 * Immutable holder for the played item's id, watch-mark key, title and thumbnail address, with no
 * checks on any value.
 */
package app.player2;

/**
 * The item being played, as the player needs it: content id, key of its watched marks, title and
 * thumbnail address.
 */
public final class SectionDelegate {
    public final String id;
    public final String watchKey;
    public final String title;
    public final String thumbnailUrl;

    public SectionDelegate(String id, String watchKey, String title, String thumbnailUrl) {
        this.id = id;
        this.watchKey = watchKey;
        this.title = title;
        this.thumbnailUrl = thumbnailUrl;
    }
}
