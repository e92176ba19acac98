/*
 * Immutable snapshot of the details screen's play state, watched and favorite flags, and a
 * season's episodes, built by the presenter.
 */
package app.details2;

/**
 * Everything the details screen renders beyond the item itself.
 */
public final class ItemState {

    public final PlayState playState;
    public final boolean isWatched;
    public final boolean isFavorite;
    public final SeasonEpisodes seasons;

    public ItemState(PlayState playState, boolean isWatched, boolean isFavorite,
                     SeasonEpisodes seasons) {
        this.playState = playState;
        this.isWatched = isWatched;
        this.isFavorite = isFavorite;
        this.seasons = seasons;
    }

}
