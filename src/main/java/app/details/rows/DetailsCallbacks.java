/*
 * Declares every user action the detail rows report to their host. The rows reach it through
 * RowContext.callbacks and pass only the data an action needs, such as a poster item, an episode,
 * a genre, a cast member, a rating level or an expanded flag.
 */
package app.details.rows;

import app.browse.PosterItem;

import android.view.View;

import app.details2.ItemDetails;

import com.zenledor.android.models.links.EpisodeDto;
import com.zenledor.android.models.single_details.Genre;

public interface DetailsCallbacks {

    void onMediaSelected(PosterItem item);

    void onEpisodeClick(EpisodeDto episode);

    void onPosterClick(ImageKind kind, View anchor);

    void onGenreClick(Genre genre);

    void onPlayClick();

    void onShareClick();

    void onWatchlistClick();

    void onRatingSelected(int level);

    void onCastMemberClick(ItemDetails.CastMember member);

    void setFavorite(boolean isFavorite);

    void onItemSelected(long id);

    void setCommentsExpanded(boolean expanded);

    void onReportClick();

    void onTrailerClick();

    void onShowAllEpisodesClick();
}
