/*
 * Pairs a poster card, fixed for the row's life, with a folder id that stays writable;
 * FolderMapper builds these from a list page.
 */
package folders;

import app.browse.PosterItem;

/**
 * One row of the favorites grid: the poster card and the folder the favorite is filed in (null for
 * no folder). folderId changes when the favorite moves.
 */
public final class FavoriteItem {
    public final PosterItem poster;
    public Integer folderId;

    public FavoriteItem(PosterItem poster, Integer folderId) {
        this.poster = poster;
        this.folderId = folderId;
    }
}
