package app.catalog;

import app.browse.PosterItem;

import com.zenledor.android.network.model.catalog.GenreCard;

/**
 * Builds {@link CatalogItem}s from catalog payloads.
 */
public abstract class CatalogItemFactory {
    /** Builds the "more" item for a row. */
    public static CatalogItem moreItem(String menuKey, String filmTypeId, boolean relationsRow, Object payload) {
        // The "more:" prefix keeps this key apart from poster and genre keys for the same menu.
        // The title carries filmTypeId, and large follows relationsRow.
        return CatalogItem
                .builder(CatalogItem.ItemKind.MORE, "more:" + menuKey)
                .setTitle(filmTypeId)
                .setLarge(relationsRow)
                .setTag(payload)
                .build();
    }

    /** Starts a poster item builder for the given poster; the caller builds it. */
    public static CatalogItem.CatalogItemBuilder posterItem(PosterItem item) {
        // Returned unbuilt so the caller can still add progress, a footer or an image URL. The
        // poster URL goes in as the fallback, and the subtitle fills both subtitle and extra.
        return CatalogItem
                .builder(CatalogItem.ItemKind.POSTER, "p:" + item.type + ":" + item.id)
                .setTitle(item.title)
                .setSubtitle(item.subtitle)
                .setFallbackImageUrl(item.imageUrl)
                .setImdbRating(item.imdbRating)
                .setExtra(item.subtitle)
                .setTag(item);
    }

    /** Builds a genre item tagged with a {@link GenreRef}. */
    public static CatalogItem genreItem(GenreCard card, String menuKey, String subtitle) {
        // menuKey is part of the key, so one genre listed under two rows gives two distinct items.
        return CatalogItem
                .builder(CatalogItem.ItemKind.GENRE, "g:" + menuKey + ":" + card.getId())
                .setTitle(card.getName())
                .setSubtitle(subtitle)
                .setFallbackImageUrl(card.getImageUrl())
                .setTag(new GenreRef(card, menuKey))
                .build();
    }

    /** The genre card and the key it was listed under. */
    public static final class GenreRef {
        public final GenreCard card;
        /** Key of the row the genre item was built for. */
        public final String source;

        public GenreRef(GenreCard card, String source) {
            this.card = card;
            this.source = source;
        }
    }
}
