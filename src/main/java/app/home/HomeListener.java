/*
 * Contract through which the home delegates report tile clicks, tab choices and section actions to
 * the screen. ToggleCallback carries a boolean result back for toggle and filter requests.
 */
package app.home;

import app.browse.PosterItem;
import app.watch.EpisodeProgress;

import com.zenledor.android.network.model.catalog.GenreCard;

/** Receives clicks and selections from the home sections. */
public interface HomeListener {

    interface ToggleCallback { void onResult(boolean isActive); }

    void onHeroClick(EpisodeProgress item);
    void onTop10Click(PosterItem item);
    void onTypeSelected(String type);
    void onPlay(EpisodeProgress item);
    void onSectionItemClick(HomeSection section);
    void onSectionHeaderClick(Slide section);
    void onSectionToggle(Slide section, ToggleCallback callback);
    void onSectionRetry(Slide section);
    void onSectionFilter(Slide section, ToggleCallback callback);
    void onSectionMore(Slide section);
    /**
     * GenreSectionDelegate passes the tab type the tile was bound with.
     */
    void onGenreClick(GenreCard genre, String type);
    void onGenreSelected(String genre);
    void onShortcutClick(HomeSection.ShortcutItem shortcut);
}
