package app.details2;

import android.content.Intent;

import access.AccessChecker;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityOptionsCompat;
import app.links.MediaItem;
import app.links.PlaybackOption;
import app.model.parcel.TitleInfo;
import app.network.LoadError;
import com.zenledor.android.R;
import com.zenledor.android.data.local.LinkCache;
import com.zenledor.android.feature.links.EpisodeLinksFetcher;
import com.zenledor.android.feature.links.LinksActivity;
import com.zenledor.android.feature.links.LinksApiImpl;
import com.zenledor.android.feature.links.LinksRepository;
import com.zenledor.android.feature.watch.WatchActivity;
import com.zenledor.android.feature.watch.WatchRequest;
import com.zenledor.android.models.single_details.SeasonRef;
import com.zenledor.android.utils.ToastHelper;

import java.util.List;

/**
 * Opens the links and watch screens from the details page: the play/resume/season
 * shortcuts, the activity result launcher and the subscription prompt. When a saved
 * link exists, it is fetched and opened in the watch screen directly.
 */
public final class LinksNavigator {

    /** Called when the user has to be sent to the subscription prompt. */
    public interface NavigationCallback {
        void onSubscriptionRequired();
    }

    private final EpisodeLinksFetcher linksRepository;

    private final AppCompatActivity activity;
    private final ActivityResultLauncher<Intent> resultLauncher;
    private final NavigationCallback callback;
    private final LinkCache localStore;
    private LinksRepository.Cancellable pendingTask;
    private TitleInfo playbackSource;

    public LinksNavigator(
            AppCompatActivity activity,
            NavigationCallback callback,
            app.api.LinksRepository backend,
            LinkCache localStore) {
        this.activity = activity;
        this.callback = callback;
        this.localStore = localStore;
        this.linksRepository = new EpisodeLinksFetcher(new LinksApiImpl(backend));
        // registerForActivityResult has to run before the activity is started, so this navigator
        // must be created during the activity's setup.
        this.resultLauncher = activity.registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> handleResult(result)
        );
    }

    /** Captures the playback details carried to the links screen. */
    public static TitleInfo toPlaybackSource(ItemDetails details) {
        // The preview flag is derived from the country code when the source is captured, not when
        // it is used later.
        return new TitleInfo(
            details.id,
            details.type,
            details.title,
            details.thumbnailUrl,
            details.ad,
            details.showWatermark,
            details.watermarkLink,
            AccessChecker.isPreview(details.countryCode),
            details.seasons
        );
    }

    /** Returns the stored playback source, or one built from the item when none is set. */
    private TitleInfo getOrCreateSource(MediaItem item) {
        // A source set through setSource takes priority over one rebuilt from the media item.
        return playbackSource != null ? playbackSource : TitleInfo.fromItem(item);
    }

    /** Resume is the only play action that continues an existing playback session. */
    static boolean isResumeAction(PlayState.PlayStateKind kind) {
        return kind == PlayState.PlayStateKind.RESUME;
    }

    /** Opens the links screen and waits for its subscription result. */
    public void openLinks(MediaItem media) {
        Intent intent = LinksActivity.createLaunchIntent(activity, media, getOrCreateSource(media));
        resultLauncher.launch(intent, ActivityOptionsCompat.makeCustomAnimation(
            activity, R.anim.slide_in_left_enter, R.anim.slide_out_right_exit));
    }

    /** Opens the links screen for the given season of the item, if it has one. */
    public void openSeason(String id, ItemDetails item, long seasonId, long episodeId) {
        SeasonRef season = findSeason(item, seasonId);
        // findSeason falls back to the first season, so this returns silently only when the item
        // has no seasons.
        if (season == null) return;
        openLinks(MediaItem.series(
            id, item.title, season.id, season.number, season.title, episodeId));
    }

    /** Opens the links screen for the item as a movie. */
    public void openPlay(String id, ItemDetails item) {
        openLinks(MediaItem.movie(id, item.title));
    }

    /**
     * Dispatches the play action: RESUME resumes the saved movie link, the series
     * actions open the selected season, and PLAY opens the links screen.
     */
    public void dispatchAction(String id, ItemDetails item, PlayState playState) {
        // Kinds not listed here do nothing.
        switch (playState.kind) {
            case RESUME:
                // This branch always resumes as a movie, so the saved movie link is used.
                resume(id, false, item.title);
                break;

            case SERIES_NEXT:
            case SERIES_RESUME:
            case SERIES_FIRST:
                // The play state's progress value is passed as the episode id.
                openSeason(id, item, playState.seasonId, playState.episodeId);
                break;

            case PLAY:
                openPlay(id, item);
                break;
        }
    }

    /**
     * If the recorded episode/movie has a saved link, fetch and open it; otherwise
     * open the links screen. For series, nothing happens when no episode is recorded.
     */
    public void resume(String id, boolean isSeries, String title) {
        if (!isSeries) {
            LinkCache.LinkRecord link = localStore.getMovieLink(id);
            MediaItem movie = MediaItem.movie(id, title);
            if (link == null) {
                openLinks(movie);
            } else {
                startLinkFlow(movie, link.linkId);
            }
            return;
        }
        LinkCache.SeriesRecord progress = localStore.getSeriesInfo(id);
        // Without a recorded episode, neither the links screen nor the watch screen opens.
        if (progress == null) return;
        MediaItem episode = MediaItem.series(
            id, title, progress.seasonId, progress.seasonNumber, progress.seasonTitle, progress.episodeId);
        // Episode links are cached by episode id, not by series id.
        LinkCache.LinkRecord link = localStore.getEpisodeLink(progress.episodeId);
        if (link == null) {
            openLinks(episode);
        } else {
            startLinkFlow(episode, link.linkId);
        }
    }

    /**
     * Entry point for the play action: RESUME opens the links screen for the item,
     * any other state goes through dispatchAction.
     */
    public void openByAction(String id, ItemDetails item, PlayState playState) {
        // Here RESUME opens the links screen rather than a saved link. dispatchAction's RESUME
        // branch runs only when dispatchAction is called directly.
        if (isResumeAction(playState.kind)) {
            openPlay(id, item);
        } else {
            dispatchAction(id, item, playState);
        }
    }

    /** Stores the playback source carried to follow-up links screens. */
    public void setSource(TitleInfo source) {
        this.playbackSource = source;
    }

    /** Cancels an in-flight link fetch (safe to call when none). */
    public void cancelPending() {
        if (pendingTask != null) {
            pendingTask.cancel();
            pendingTask = null;
        }
    }

    private void startLinkFlow(MediaItem item, long linkId) {
        // Any earlier fetch is cancelled first, so at most one fetch is tracked at a time.
        cancelPending();
        pendingTask = linksRepository.loadLinks(item, linkId, new EpisodeLinksFetcher.LinksListener() {
            @Override
            public void onLinkFound(EpisodeLinksFetcher.FoundLink found) {
                // The task is cleared before acting, so a later cancelPending does not cancel a
                // finished fetch.
                pendingTask = null;
                PlaybackOption option = PlaybackOption.fromLink(
                    activity, found.link, found.number, found.subtitles);
                activity.startActivity(WatchActivity.createIntent(
                    activity, new WatchRequest(
                        item, option, getOrCreateSource(item), WatchRequest.WatchMode.DETAILS)));
            }

            @Override
            public void onError(LoadError error) {
                pendingTask = null;
                // Only a subscription error leads to the prompt. Other errors show a toast and
                // open no screen.
                if (error.hasReason("subscription")) {
                    callback.onSubscriptionRequired();
                } else {
                    new ToastHelper(activity).showError(activity.getString(R.string.link_error_fetch));
                }
            }

            @Override
            public void onEmpty() {
                pendingTask = null;
                new ToastHelper(activity).showError(activity.getString(R.string.link_error_no_links));
                // With no links, the user is told and then sent to the links screen as a fallback.
                openLinks(item);
            }
        });
    }

    /** Returns the season with the given id, else the first season, or null when there are none. */
    public static SeasonRef findSeason(ItemDetails item, long seasonId) {
        // item.seasons must be non-null.
        for (SeasonRef season : item.seasons) {
            if (season.id == seasonId) {
                return season;
            }
        }
        // An unknown season id falls back to the first season, not to null.
        return item.seasons.isEmpty() ? null : item.seasons.get(0);
    }

    // --- helpers --------------------------------------------------------------------
    // Result code 2 from the links screen asks for the subscription prompt.
    private void handleResult(ActivityResult result) {
        if (result.getResultCode() == 2) {
            callback.onSubscriptionRequired();
        }
    }
}
