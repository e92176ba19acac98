/*
 * Holds one detail-page section: its type, that type's enum name, a content hash, and the item
 * data, page and state that the section binders read.
 */
package app.details.rows;

import app.details2.DetailsPage;
import app.details2.ItemDetails;
import app.details2.ItemState;

public final class SectionItem {

    public final SectionItem.SectionType type;
    public final String name;
    public final int contentHash;

    public final ItemDetails data;
    public final DetailsPage details;
    public final ItemState extras;

    public SectionItem(SectionItem.SectionType type, int contentHash,
                       ItemDetails data, DetailsPage details, ItemState extras) {
        this.type = type;
        // type must be non-null, since name() is called on it here, and name always equals the
        // enum constant's name.
        this.name = type.name();
        this.contentHash = contentHash;
        this.data = data;
        this.details = details;
        this.extras = extras;
    }

    public enum SectionType {
        HERO,
        TITLE,
        SCORES,
        GENRES,
        ACTIONS,
        AVAILABILITY,
        SYNOPSIS,
        FEEDBACK,
        EPISODES,
        CAST,
        INFO,
        GALLERY,
        COMMENTS,
        RECOMMENDATIONS,
        SIMILARS
    }
}
