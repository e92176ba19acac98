/*
 * Coordinates loading and state for one item's details screen. It asks a DetailsDataSource for
 * details, comments, access state, season episodes and votes, and keeps each result in a field.
 * After each change it rebuilds the full row list through RowBuilder and hands it to the
 * DetailsView. load starts a chain: the details callback renders and then, through
 * onDetailsLoaded, loads comments once, runs the access check and, for a series, selects a season.
 * Asynchronous results are matched to the current item by request counters or by a captured id, so
 * answers for a replaced item or a superseded request are dropped.
 */
package app.details2;

import com.zenledor.android.R;
import com.zenledor.android.feature.series.EpisodeProgressUtils;
import com.zenledor.android.models.links.EpisodeDto;
import com.zenledor.android.models.single_details.SeasonRef;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import app.details.rows.SectionItem;
import app.watch.EpisodeProgress;

public final class DetailsPresenter {

    public interface DataCallback {
        void onSuccess(Object value);

        void onError();
    }

    public interface DetailsFilter {
        boolean matches(ItemDetails item);
    }

    public interface DetailsView {
        void showRows(List<SectionItem> rows);

        void showMessage(int resId);

        void onLoadFailed();
    }

    public interface DetailsDataSource {
        void loadDetails(String type, String id, DataCallback callback);

        void checkAccess(String id, DataCallback callback);

        void setVote(String id, Boolean vote, DataCallback callback);

        void loadSeasonEpisodes(String id, long seasonId, DataCallback callback);

        void loadComments(String id, DataCallback callback);
    }

    public interface FlagProvider {
        boolean isEnabled();
    }

    private final DetailsDataSource dataSource;
    private final DetailsFilter checker;
    private final FlagProvider flagProvider;
    private final DetailsView commentsOf;

    private String contentType = "";
    private String contentId = "";
    private ItemDetails details;
    private DetailsPage comments;
    private SeasonEpisodes seasonEpisodes;
    private List<EpisodeProgress> selections = Collections.emptyList();
    private Boolean overrideValue;
    /**
     * detailsRequest and commentsRequest act as generation counters. Each callback captures the
     * value current when its request started and ignores its result if the counter has moved on
     * since.
     */
    private int detailsRequest;
    private int commentsRequest;
    /**
     * Highest episode number seen for the last entry of details.seasons. It only grows while the
     * same item is shown and is reset to 0 for a new one.
     */
    private int maxEpisode;
    private boolean loaded;
    private boolean setComments;
    private boolean checkingAccess;
    private boolean isMarked;
    /**
     * Set once the user picks a season; from then on setSelections no longer switches to the
     * season of the latest progress.
     */
    private boolean seasonChosen;
    private boolean dirty;
    /**
     * True while a vote request is pending; further votes are ignored until it answers.
     */
    private boolean voting;

    public DetailsPresenter(
            DetailsDataSource dataSource,
            DetailsFilter checker,
            FlagProvider flagProvider,
            DetailsView commentsOf
    ) {
        this.dataSource = dataSource;
        this.checker = checker;
        this.flagProvider = flagProvider;
        this.commentsOf = commentsOf;
    }

    /**
     * Asking again for the id already loaded does nothing, even with a different type. For a new
     * id the per-item state is reset and both counters are bumped, so callbacks still pending for
     * the old item fail their request check.
     */
    public void load(String type, String id) {
        if (loaded && id.equals(contentId)) {
            return;
        }
        if (loaded) {
            // A different item: drop everything that belonged to the previous one.
            details = null;
            comments = null;
            seasonEpisodes = null;
            overrideValue = null;
            maxEpisode = 0;
            setComments = false;
            checkingAccess = false;
            isMarked = false;
            seasonChosen = false;
            dirty = false;
            commentsRequest++;
            detailsRequest++;
        }
        contentType = type;
        contentId = id;
        loaded = true;
        loadDetails();
    }

    /**
     * Captures detailsRequest without incrementing it, because load has already bumped it when the
     * item changed. On success the item is rendered before onDetailsLoaded starts the follow-up
     * requests; on failure the view is told through onLoadFailed.
     */
    private void loadDetails() {
        int requestId = detailsRequest;
        dataSource.loadDetails(contentType, contentId, new DataCallback() {
            @Override public void onSuccess(Object value) {
                if (requestId != detailsRequest) return;
                ItemDetails loadedItem = (ItemDetails) value;
                details = loadedItem;
                render();
                onDetailsLoaded(loadedItem);
            }

            @Override public void onError() {
                if (requestId != detailsRequest) return;
                commentsOf.onLoadFailed();
            }
        });
    }

    private void loadWatchState() {
        // checkingAccess is set here and cleared only when a different item loads, so at most one
        // access check runs per item.
        if (checkingAccess || !flagProvider.isEnabled()) {
            return;
        }
        checkingAccess = true;
        // The captured id, not a counter, decides whether the answer still belongs to the item on
        // screen. A failed check changes nothing.
        String id = contentId;
        dataSource.checkAccess(contentId, new DataCallback() {
            @Override public void onSuccess(Object value) {
                if (!id.equals(contentId)) return;
                Boolean ok = (Boolean) value;
                overrideValue = ok;
                // Once the user has set the mark by hand, the access result is still stored in
                // overrideValue but is no longer shown.
                if (!dirty) {
                    isMarked = ok;
                    render();
                }
            }

            @Override public void onError() {
            }
        });
    }

    /**
     * Each call starts a new generation, so only the newest comments request can replace the page.
     */
    private void loadComments() {
        int requestId = ++commentsRequest;
        dataSource.loadComments(contentId, new DataCallback() {
            @Override public void onSuccess(Object value) {
                if (requestId != commentsRequest) return;
                comments = (DetailsPage) value;
                render();
            }

            @Override public void onError() {
                // Errors are not matched to a request. They only fill in DetailsPage.EMPTY when no
                // page exists yet, so a failed refresh keeps the last page on screen, and a first
                // failure still lets the comments rows appear.
                if (comments == null) {
                    comments = DetailsPage.EMPTY;
                    render();
                }
            }
        });
    }

    /**
     * Only episodes of the last entry in details.seasons count. If that season has id 7 and its
     * episodes are numbered 1 to 10, loading season 7 raises maxEpisode to 10, and loading any
     * other season leaves it unchanged.
     */
    private void updateMaxEpisode(long seasonId, List<EpisodeDto> items) {
        if (details == null || details.seasons.isEmpty()) {
            return;
        }
        SeasonRef latest = details.seasons.get(details.seasons.size() - 1);
        if (latest.id != seasonId) {
            return;
        }
        for (EpisodeDto item : items) {
            maxEpisode = Math.max(maxEpisode, item.number);
        }
    }

    /**
     * Before the details arrive there is nothing to show. Afterwards it retries the access check,
     * which does nothing if one already ran for this item, and redraws with the current play
     * state.
     */
    public void refresh() {
        if (details == null) {
            return;
        }
        loadWatchState();
        render();
    }

    /**
     * Every change rebuilds all rows. Nothing is shown until details exist, while comments may
     * still be null at that point.
     */
    private void render() {
        if (details != null) {
            commentsOf.showRows(RowBuilder.buildRows(details, comments, buildViewState()));
        }
    }

    public DetailsPage getComments() {
        return comments;
    }

    /**
     * Reloads the details of the item already shown, then runs callback on success or failure
     * unless a newer details request has replaced this one. Incrementing the counter drops any
     * pending load for the same item. Unlike the first load, success does not go through
     * onDetailsLoaded, so comments and episodes are not fetched again. Before the first details
     * arrive it does nothing and never runs callback.
     */
    public void loadDetailsThen(Runnable callback) {
        if (details == null) {
            return;
        }
        int requestId = ++detailsRequest;
        dataSource.loadDetails(contentType, contentId, new DataCallback() {
            @Override
            public void onSuccess(Object value) {
                if (requestId != detailsRequest) {
                    return;
                }
                details = (ItemDetails) value;
                loadWatchState();
                render();
                callback.run();
            }

            @Override
            public void onError() {
                if (requestId == detailsRequest) {
                    callback.run();
                }
            }
        });
    }

    public void ensureLoaded() {
        // Starts a details load only while none has succeeded for the current item.
        if (details == null) loadDetails();
    }

    /**
     * Comments are requested once per item, because load resets setComments only for a new item.
     * For a series with seasons, the season from the current play state is selected. When the play
     * state has no positive season id, the first listed season is used instead.
     */
    private void onDetailsLoaded(ItemDetails details) {
        if (!setComments) {
            setComments = true;
            loadComments();
        }
        loadWatchState();
        if (!details.isTvSeries() || details.seasons.isEmpty()) {
            return;
        }
        long seasonId = currentPlayState().seasonId;
        if (seasonId <= 0L) {
            seasonId = details.seasons.get(0).id;
        }
        selectSeason(seasonId);
    }

    /**
     * Records that the user picked this season, so later progress updates no longer move the
     * episode list to another season.
     */
    public void chooseSeason(long seasonId) {
        seasonChosen = true;
        selectSeason(seasonId);
    }

    /**
     * Selecting the season already held does nothing, even if its episodes failed to load.
     * Otherwise a placeholder from SeasonEpisodes.ofSeason is rendered at once. The answer is
     * applied only if that season is still selected when it arrives, and a failure leaves the
     * season with an empty episode list.
     */
    private void selectSeason(long seasonId) {
        if (details == null || !details.isTvSeries()) {
            return;
        }
        if (seasonEpisodes != null && seasonEpisodes.seasonId == seasonId) {
            return;
        }
        seasonEpisodes = SeasonEpisodes.ofSeason(seasonId);
        render();
        dataSource.loadSeasonEpisodes(contentId, seasonId, new DataCallback() {
            @Override public void onSuccess(Object value) {
                List<EpisodeDto> episodes = (List<EpisodeDto>) value;
                // maxEpisode is updated even if the user has since moved to another season,
                // because it depends only on the season id.
                updateMaxEpisode(seasonId, episodes);
                if (seasonEpisodes != null && seasonEpisodes.seasonId == seasonId) {
                    seasonEpisodes = new SeasonEpisodes(
                            seasonId,
                            episodes,
                            toEpisodeMap(selections)
                    );
                    render();
                }
            }

            @Override public void onError() {
                if (seasonEpisodes != null && seasonEpisodes.seasonId == seasonId) {
                    seasonEpisodes = new SeasonEpisodes(
                            seasonId,
                            Collections.emptyList(),
                            toEpisodeMap(selections)
                    );
                    render();
                }
            }
        });
    }

    /**
     * Stores the viewing progress and rebuilds the held season so that its progress map matches.
     * The episode list is copied, and a null list stays null.
     */
    public void setSelections(List<EpisodeProgress> selections) {
        this.selections = selections;
        if (seasonEpisodes != null) {
            List<EpisodeDto> current = seasonEpisodes.episodeList == null
                    ? null
                    : new ArrayList<>(seasonEpisodes.episodeList);
            seasonEpisodes = new SeasonEpisodes(
                    seasonEpisodes.seasonId,
                    current,
                    toEpisodeMap(selections)
            );
        }
        // Unless the user picked a season, the episode list follows the latest progress. If that
        // progress points to a different season, that season is loaded, and selectSeason does the
        // rendering.
        PlayState playState = currentPlayState();
        if (!seasonChosen
                && seasonEpisodes != null
                && playState.seasonId > 0L
                && playState.seasonId != seasonEpisodes.seasonId) {
            selectSeason(playState.seasonId);
            return;
        }
        render();
    }

    public void vote(boolean liked) {
        ItemDetails current = details;
        // Ignored before the details load or while an earlier vote is pending.
        if (current == null || voting) return;
        ItemDetails.SeasonCounts currentCounts = current.votes;
        int selectedValue = liked ? 1 : 0;
        // The current vote is held in myVote: 1 means like, 0 means dislike, null means
        // none. Pressing the same vote again removes it. With 10 likes, 3 dislikes and a current
        // like: liking again gives 9/3/null, and disliking gives 9/4/0.
        boolean removeVote = currentCounts.myVote != null
                && currentCounts.myVote == selectedValue;
        int likes = currentCounts.likes
                - (currentCounts.myVote != null && currentCounts.myVote == 1 ? 1 : 0);
        int dislikes = currentCounts.dislikes
                - (currentCounts.myVote != null && currentCounts.myVote == 0 ? 1 : 0);
        if (!removeVote) {
            likes += liked ? 1 : 0;
            dislikes += liked ? 0 : 1;
        }
        // The new counts are shown at once, before the server answers; currentCounts is kept so
        // they can be undone.
        current.votes = new ItemDetails.SeasonCounts(
                likes,
                dislikes,
                removeVote ? null : selectedValue
        );
        voting = true;
        render();
        // Passing null asks the server to clear the vote.
        dataSource.setVote(
                contentId,
                removeVote ? null : liked,
                new DataCallback() {
                    @Override public void onSuccess(Object value) {
                        voting = false;
                        Boolean accepted = (Boolean) value;
                        // A rejected vote is rolled back in the same way as a failed request.
                        if (!accepted) {
                            applyVote(current, currentCounts);
                        }
                    }

                    @Override public void onError() {
                        voting = false;
                        applyVote(current, currentCounts);
                    }
                }
        );
    }

    /**
     * Puts back the counts from before the vote, redraws the rows and tells the user.
     */
    private void applyVote(ItemDetails details, ItemDetails.SeasonCounts value) {
        details.votes = value;
        render();
        // string resource shown when a vote could not be saved
        commentsOf.showMessage(R.string.login_needed_for_action);
    }

    /**
     * Runs only once details exist, and the new request supersedes any pending one.
     */
    public void refreshComments() {
        if (details != null) {
            loadComments();
        }
    }

    public ItemDetails getDetails() {
        return details;
    }

    /**
     * Sets the mark shown to the user and also records it in overrideValue.
     */
    public void setMarked(boolean value) {
        isMarked = value;
        overrideValue = value;
        // dirty is cleared only when a different item loads, so later access results cannot
        // override the user's choice.
        dirty = true;
        render();
    }

    /**
     * Before details exist the play state is a plain PLAY. Otherwise ResumeResolver decides from
     * the filter result, whether the item is a series, the latest progress, the seasons and, when
     * available, the loaded episodes of that progress's season.
     */
    private PlayState currentPlayState() {
        if (details == null) {
            return PlayState.of(PlayState.PlayStateKind.PLAY);
        }
        EpisodeProgress selected = ProgressSelector.selectLatestProgress(selections);
        return ResumeResolver.resolve(
                checker.matches(details),
                details.isTvSeries(),
                selected,
                details.seasons,
                findSelectedEpisodes(details.seasons, selected)
        );
    }

    /**
     * For a series whose last season has number 3 and maxEpisode is 10, finished progress on
     * season 3, episode 10 counts as complete. Episode 9, any other season, or a maxEpisode still
     * at 0 does not.
     */
    private boolean isSeasonComplete() {
        EpisodeProgress selected = ProgressSelector.selectLatestProgress(selections);
        // With no finished progress, the season is never complete.
        if (selected == null || !selected.finished || details == null) {
            return false;
        }
        if (!details.isTvSeries()) {
            // Anything other than a series counts as complete once its latest progress is finished.
            return true;
        }
        SeasonRef latest = details.seasons.isEmpty()
                ? null
                : details.seasons.get(details.seasons.size() - 1);
        return latest != null
                && selected.season == latest.number
                && maxEpisode > 0
                && selected.episode >= maxEpisode;
    }

    /**
     * Returns the held episode list only when it is loaded, non-empty and belongs to the season of
     * the selected progress. Seasons are matched by number first, then by id; in every other case
     * the result is null.
     */
    private List<EpisodeDto> findSelectedEpisodes(
            List<SeasonRef> seasons,
            EpisodeProgress selected
    ) {
        if (selected == null) {
            return null;
        }
        if (seasonEpisodes == null
                || seasonEpisodes.episodeList == null
                || seasonEpisodes.episodeList.isEmpty()) {
            return null;
        }
        Iterator<SeasonRef> iterator = seasons.iterator();
        while (iterator.hasNext()) {
            SeasonRef season = iterator.next();
            // only the first season with the selected number is considered
            if (season.number == selected.season) {
                return season.id == seasonEpisodes.seasonId ? seasonEpisodes.episodeList : null;
            }
        }
        return null;
    }

    /**
     * The state is recomputed from the current fields on every call.
     */
    public ItemState buildViewState() {
        return new ItemState(currentPlayState(), isSeasonComplete(), isMarked, seasonEpisodes);
    }

    /**
     * Passes the progress list to EpisodeProgressUtils.mapById and hands the raw Map on to
     * SeasonEpisodes as it is.
     */
    private static Map toEpisodeMap(List<EpisodeProgress> selections) {
        return EpisodeProgressUtils.mapById(selections);
    }
}
