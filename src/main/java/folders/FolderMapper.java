/*
 * Turns the raw entries of a favorites list page into FavoriteItem rows, building each poster
 * through one shared VideoMapper and keeping the movie's folder id.
 */
package folders;

import app.browse.PosterItem;
import app.browse.VideoMapper;

import com.zenledor.android.models.Movie;

import java.util.ArrayList;
import java.util.List;

/**
 * Maps a favorites list page into grid rows.
 */
public final class FolderMapper {

    // No status labels: a series card shows only its year.
    private static final VideoMapper CARDS = new VideoMapper("", "");

    private FolderMapper() {
    }

    public static List<FavoriteItem> map(List list) {
        List<FavoriteItem> items = new ArrayList<>();
        if (list == null) return items;
        for (Object entry : list) {
            // Every entry must be a Movie; anything else fails the cast. A null list gives an
            // empty result.
            Movie movie = (Movie) entry;
            PosterItem poster = CARDS.toVideoCard(movie);
            items.add(new FavoriteItem(poster, movie.getFolderId()));
        }
        return items;
    }
}
