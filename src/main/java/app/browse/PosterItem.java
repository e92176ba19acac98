/*
 * Immutable value for one poster card: every field is set once in a constructor and cards compare
 * by value. The shorter constructor stores an empty subtitle, so such a card equals one built with
 * "" explicitly but not one built with a null subtitle.
 */
package app.browse;

import java.util.Objects;

/**
 * Poster card model: one title in a row, grid or search result.
 */
public class PosterItem {
    public final String id;
    public final String type;
    public final String title;
    public final String imageUrl;
    public final String imdbRating;
    public final String meta;
    public final boolean hasFirstBadge;
    public final boolean hasSecondBadge;
    public final String subtitle;

    public PosterItem(String id, String type, String title, String imageUrl, String imdbRating, String meta,
            boolean hasFirstBadge, boolean hasSecondBadge, String subtitle) {
        this.id = id;
        this.type = type;
        this.title = title;
        this.imageUrl = imageUrl;
        this.imdbRating = imdbRating;
        this.meta = meta;
        this.hasFirstBadge = hasFirstBadge;
        this.hasSecondBadge = hasSecondBadge;
        this.subtitle = subtitle;
    }

    public PosterItem(String id, String type, String title, String imageUrl, String imdbRating, String meta,
            boolean hasFirstBadge, boolean hasSecondBadge) {
        // Passes "" rather than null, so cards built without a subtitle still render and compare
        // like cards built with an empty one.
        this(id, type, title, imageUrl, imdbRating, meta, hasFirstBadge, hasSecondBadge, "");
    }

    /** Value equality over every field, so list diffs see unchanged cards as the same content. */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof PosterItem)) return false;
        PosterItem other = (PosterItem) o;
        // The booleans are compared first as the cheapest test; the strings go through
        // Objects.equals, so a null field equals only another null in the same field.
        return hasFirstBadge == other.hasFirstBadge
                && hasSecondBadge == other.hasSecondBadge
                && Objects.equals(id, other.id)
                && Objects.equals(type, other.type)
                && Objects.equals(title, other.title)
                && Objects.equals(imageUrl, other.imageUrl)
                && Objects.equals(imdbRating, other.imdbRating)
                && Objects.equals(meta, other.meta)
                && Objects.equals(subtitle, other.subtitle);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields equals compares, so equal cards always share a hash; adding a
        // field to one method but not the other would break hash-based sets and maps.
        return Objects.hash(id, type, title, imageUrl, imdbRating, meta, hasFirstBadge, hasSecondBadge,
                subtitle);
    }
}
