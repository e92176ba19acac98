/*
 * Holds one immutable catalog tile, built through a nested builder. The builder trims every text
 * value and turns null into an empty string, so readers such as the adapter can call isEmpty and
 * equals without null checks. Kind and key are fixed when the builder is created and together
 * identify a tile across list updates. hasSameContent compares the displayed fields, and equals
 * also compares the tag payload.
 */
package app.catalog;

import androidx.annotation.NonNull;

import java.util.Objects;

/** The one tile model the catalog adapter renders. */
public final class CatalogItem {

    /**
     * The adapter uses each constant's ordinal as its view type and falls back to the poster
     * layout for unmatched kinds, so adding or reordering constants changes view types and layout
     * choice.
     */
    public enum ItemKind {POSTER, WIDE, GENRE, PILL, MORE}

    public final ItemKind kind;
    /**
     * The builder does not normalise the key, and the adapter's diff calls key.equals on it, so it
     * must not be null.
     */
    public final String key;
    @NonNull
    public final String title;
    @NonNull
    public final String subtitle;
    @NonNull
    public final String fallbackImageUrl;
    @NonNull
    public final String imageUrl;
    @NonNull
    public final String description;
    @NonNull
    public final String imdbRating;
    @NonNull
    public final String extra;
    @NonNull
    public final String footer;
    /**
     * A negative value means the tile has no progress.
     */
    public final int progress;
    /**
     * The adapter reads this only for MORE tiles, to pick wide rather than poster dimensions.
     */
    public final boolean large;
    /**
     * An arbitrary payload that may be null; it counts in equals but not in hasSameContent.
     */
    public final Object tag;

    private CatalogItem(CatalogItemBuilder b) {
        kind = b.kind;
        key = b.key;
        title = b.title;
        subtitle = b.subtitle;
        fallbackImageUrl = b.fallbackImageUrl;
        imageUrl = b.imageUrl;
        description = b.description;
        imdbRating = b.imdbRating;
        extra = b.extra;
        footer = b.footer;
        progress = b.progress;
        large = b.large;
        tag = b.tag;
    }

    /** Starts a {@link CatalogItem.CatalogItemBuilder} for an item of the given kind and key. */
    public static CatalogItemBuilder builder(ItemKind kind, String key) {
        return new CatalogItemBuilder(kind, key);
    }

    /** The image URL when set, else the fallback image URL. */
    @NonNull
    public String getDisplayImageUrl() {
        return imageUrl.isEmpty() ? fallbackImageUrl : imageUrl;
    }

    /** Compares every field except {@code tag}. */
    public boolean hasSameContent(CatalogItem other) {
        // other must not be null, since its fields are read directly.
        return kind == other.kind
                && key.equals(other.key)
                && title.equals(other.title)
                && subtitle.equals(other.subtitle)
                && fallbackImageUrl.equals(other.fallbackImageUrl)
                && imageUrl.equals(other.imageUrl)
                && description.equals(other.description)
                && imdbRating.equals(other.imdbRating)
                && extra.equals(other.extra)
                && footer.equals(other.footer)
                && progress == other.progress
                && large == other.large;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CatalogItem
                && hasSameContent((CatalogItem) o)
                && Objects.equals(tag, ((CatalogItem) o).tag);
    }

    @Override
    public int hashCode() {
        // Hashes a subset of the fields that equals compares, so equal items still get equal
        // hashes.
        return Objects.hash(kind, key, title, fallbackImageUrl, progress);
    }

    public static final class CatalogItemBuilder {
        private final ItemKind kind;
        private final String key;
        private String title = "";
        private String subtitle = "";
        private String fallbackImageUrl = "";
        private String imageUrl = "";
        private String description = "";
        private String imdbRating = "";
        private String extra = "";
        private String footer = "";
        /**
         * -1 marks an item as having no progress until setProgress is called.
         */
        private int progress = -1;
        private boolean large;
        private Object tag;

        /** Starts an item with its kind and key. */
        CatalogItemBuilder(ItemKind kind, String key) {
            // The key is stored as given, not trimmed like the text setters.
            this.kind = kind;
            this.key = key;
        }

        public CatalogItemBuilder setTitle(String title) {
            this.title = trimOrEmpty(title);
            return this;
        }

        public CatalogItemBuilder setSubtitle(String subtitle) {
            this.subtitle = trimOrEmpty(subtitle);
            return this;
        }

        public CatalogItemBuilder setFallbackImageUrl(String url) {
            this.fallbackImageUrl = trimOrEmpty(url);
            return this;
        }

        public CatalogItemBuilder setImageUrl(String url) {
            this.imageUrl = trimOrEmpty(url);
            return this;
        }

        public CatalogItemBuilder setDescription(String description) {
            this.description = trimOrEmpty(description);
            return this;
        }

        public CatalogItemBuilder setImdbRating(String imdbRating) {
            this.imdbRating = trimOrEmpty(imdbRating);
            return this;
        }

        public CatalogItemBuilder setExtra(String extra) {
            this.extra = trimOrEmpty(extra);
            return this;
        }

        public CatalogItemBuilder setFooter(String footer) {
            this.footer = trimOrEmpty(footer);
            return this;
        }

        public CatalogItemBuilder setProgress(int progress) {
            this.progress = progress;
            return this;
        }

        public CatalogItemBuilder setLarge(boolean large) {
            this.large = large;
            return this;
        }

        public CatalogItemBuilder setTag(Object tag) {
            this.tag = tag;
            return this;
        }

        /** Trims a value, treating null as empty so binders never branch on null. */
        @NonNull
        private static String trimOrEmpty(String value) {
            return value == null ? "" : value.trim();
        }

        public CatalogItem build() {
            // Copies the builder's current values, so the builder can keep changing or build again
            // without affecting items already built, though the tag reference itself is shared.
            return new CatalogItem(this);
        }
    }
}
