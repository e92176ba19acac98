/*
 * Holds the seasons of one piece of content and loads the episodes of the selected season,
 * publishing each step as a new immutable SeasonPageState through LiveData. initialize must run
 * first and takes effect only once: it picks the starting index, then either publishes EMPTY or
 * hands off to loadSeason. loadSeason cancels any request still in flight before it starts a new
 * one, so an older season's response cannot overwrite a newer selection. retry reloads whatever
 * index the current state shows.
 */
package com.zenledor.android.feature.series;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import app.network.ApiCallback;
import app.network.LoadError;
import com.zenledor.android.models.links.EpisodeDto;
import com.zenledor.android.models.links.LinksResponse;
import com.zenledor.android.models.single_details.SeasonRef;
import container.AppContainer;

import java.util.Collections;
import java.util.List;

public class SeasonEpisodesViewModel extends ViewModel {
    public enum LoadState {
        LOADING,
        READY,
        EMPTY,
        ERROR
    }

    public static final class SeasonPageState {
        public final List seasons;
        public final int selectedIndex;
        public final LoadState loadState;
        public final List episodes;

        SeasonPageState(List<SeasonRef> seasons, int selectedIndex, LoadState loadState, List<EpisodeDto> episodes) {
            this.seasons = seasons;
            this.selectedIndex = selectedIndex;
            this.loadState = loadState;
            this.episodes = episodes;
        }

        public SeasonRef getSelectedSeason() {
            // Returns null when selectedIndex is -1 (the no-seasons state published by initialize)
            // or outside the list.
            return selectedIndex >= 0 && selectedIndex < seasons.size() ? (SeasonRef) seasons.get(selectedIndex) : null;
        }
    }

    private final MutableLiveData state = new MutableLiveData();
    private String contentId;
    private List seasons = Collections.emptyList();
    private retrofit2.Call pendingRequest;
    private long selectedSeasonId = -1;

    public LiveData<SeasonPageState> getStateData() {
        return state;
    }

    public boolean updateSelectedSeason(long seasonId) {
        // Returns true only when the id differs from the stored one, so callers can skip a
        // repeated selection; the stored id starts at -1.
        if (seasonId == selectedSeasonId) return false;
        selectedSeasonId = seasonId;
        return true;
    }

    public void initialize(String contentId, List<SeasonRef> seasons, long selectedSeasonId) {
        // A non-null contentId means initialization already happened, so later calls keep the
        // existing state and seasons.
        if (this.contentId != null) return;
        this.contentId = contentId;
        this.seasons = seasons;

        // Falls back to the first season when no id matches; for example, ids [11, 12, 13] with 12
        // give index 1, and with 99 give index 0.
        int selectedIndex = 0;
        for (int i = 0; i < seasons.size(); i++) {
            if (seasons.get(i).id == selectedSeasonId) {
                selectedIndex = i;
                break;
            }
        }

        // With no seasons there is nothing to fetch, and loadSeason would fail on get(0), so EMPTY
        // is published with index -1.
        if (seasons.isEmpty()) {
            state.setValue(new SeasonPageState(seasons, -1, LoadState.EMPTY, Collections.emptyList()));
            return;
        }

        loadSeason(selectedIndex);
    }

    public void retry() {
        SeasonPageState currentState = (SeasonPageState) state.getValue();
        // Index -1 is the no-seasons state, which has nothing to reload.
        if (currentState != null && currentState.selectedIndex >= 0) {
            loadSeason(currentState.selectedIndex);
        }
    }

    public void loadSeason(int index) {
        SeasonPageState currentState = (SeasonPageState) state.getValue();
        // Skips the fetch only when the same season is already READY; LOADING, EMPTY and ERROR for
        // that index fall through and fetch again.
        if (currentState != null && currentState.selectedIndex == index && currentState.loadState == LoadState.READY) {
            return;
        }

        // Cancelling first keeps a slower response for the previous season from replacing this
        // selection.
        cancelPendingRequest();
        state.setValue(new SeasonPageState(seasons, index, LoadState.LOADING, Collections.emptyList()));

        // Captured so the callback reports the index it was requested for, not one chosen later.
        final int requestIndex = index;
        pendingRequest = AppContainer.getInstance().getLinksRepository().loadSeasonLinks(
                contentId,
                ((SeasonRef) seasons.get(index)).id,
                new ApiCallback<LinksResponse>() {
                    @Override
                    public void onSuccess(LinksResponse response) {
                        // Cleared so a later cancelPendingRequest does not try to cancel a call
                        // that has already finished.
                        pendingRequest = null;
                        List episodes = response.getEpisodes();
                        // A response with no episodes yields EMPTY rather than READY.
                        state.setValue(new SeasonPageState(
                                seasons,
                                requestIndex,
                                episodes.isEmpty() ? LoadState.EMPTY : LoadState.READY,
                                episodes
                        ));
                    }

                    @Override
                    public void onError(LoadError error) {
                        pendingRequest = null;
                        // The failed index is kept in the state so retry can reload the same
                        // season.
                        state.setValue(new SeasonPageState(seasons, requestIndex, LoadState.ERROR, Collections.emptyList()));
                    }
                }
        );
    }

    private void cancelPendingRequest() {
        if (pendingRequest != null) {
            pendingRequest.cancel();
            pendingRequest = null;
        }
    }

    @Override
    protected void onCleared() {
        // Cancels the outstanding call so its callback does not set state after the ViewModel is
        // destroyed.
        cancelPendingRequest();
    }
}
