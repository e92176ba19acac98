package com.zenledor.android.feature.watch;

import app.links.HttpErrors;
import app.links.LinkItem;
import app.links.LinkMapper;
import app.links.MediaItem;
import app.links.PlaybackOption;
import app.links.StreamSelector;
import app.network.LoadError;

import com.zenledor.android.data.local.LinkCache;
import com.zenledor.android.feature.links.EpisodeLinksFetcher;
import com.zenledor.android.feature.links.EpisodeNeighbors;
import com.zenledor.android.feature.links.LinksRepository;
import com.zenledor.android.models.links.EpisodeDto;
import com.zenledor.android.models.links.LinksResponse;
import com.zenledor.android.models.links.SubtitleDto;
import com.zenledor.android.models.single_details.SeasonRef;

import java.util.ArrayList;
import java.util.List;

/**
 * Presenter of the watch screen.
 *
 * <p>Keeps the current item and playback option, loads the links shown in the link
 * sections, retries or reloads the current link, and resolves the next episode of a
 * series. All output goes to the {@link WatchView}.
 */
public final class WatchPresenter {

  /**
   * Receives the id of each link that starts playing.
   */
  public interface EventTracker {
    void track(String callbackData);
  }

  /**
   * View that plays the item and shows state.
   */
  public interface WatchView {
    /**
     * Starts playback of the item with the given option.
     */
    void showPlayback(MediaItem item, PlaybackOption playback, boolean resume);

    /**
     * Returns the source to play for a link.
     */
    String resolveSource(LinkItem link);

    /**
     * Shows that the item cannot be played.
     */
    void showError(MediaItem item);

    /**
     * Shows the given title text.
     */
    void showTitle(String text);

    /**
     * Shows or hides the next-episode info.
     */
    void showEpisodeInfo(boolean canNext, int seasonNumber, int nextEpisodeNumber,
                         String nextImageUrl);

    /**
     * Reports an action that is not retried, or a failed reload of the current link.
     */
    void onPlaybackFailed(int errorCode, boolean fatal);
  }

  /**
   * Result of loading the links for the link sections.
   */
  public interface SectionListener {
    /**
     * Links were loaded.
     */
    void onSections(WatchSections sections);

    /**
     * Nothing to show or loading failed.
     */
    void onUnavailable();
  }

  /**
   * Callback for loading all links of the current item.
   */
  private interface LoadCallback {
    void onLoaded(List<LinkItem> links);

    void onFailed();
  }

  /**
   * Callback with a /links response.
   */
  private interface LinksCallback {
    void onLinks(LinksResponse response);
  }

  private final LinksRepository linksRepo;
  private final LinkCache localStore;
  private final EventTracker tracker;
  private final StreamSelector.RankLookup ranks;
  private final WatchView view;
  private final EpisodeLinksFetcher linksFetcher;

  private MediaItem currentItem;
  private PlaybackOption currentPlayback;
  /**
   * Retry count for the current link. Only open, selectLink and startPlayback reset it. A reload
   * from handlePlaybackError keeps it, so HttpErrors.isForbidden sees the running total.
   */
  private int attempts;
  // Loaded links of cachedItem; cleared when another item is applied or a retry starts.
  private List<LinkItem> cachedSections;
  private MediaItem cachedItem;
  /**
   * In-flight section load and the item it is for. Cleared when the load ends or is cancelled.
   */
  private LinksRepository.Cancellable pendingCall;
  private MediaItem pendingItem;
  private final List<SectionListener> waiters = new ArrayList<>();
  private List<SeasonRef> seasons = java.util.Collections.emptyList();
  private WatchSections.TitleFilter filter = WatchSections.noFilter;
  /**
   * In-flight reload started by handlePlaybackError.
   */
  private LinksRepository.Cancellable linksCall;
  /**
   * Set only by release. Every async callback checks it before touching the view.
   */
  private boolean destroyed;

  public WatchPresenter(LinksRepository linksRepo, LinkCache localStore,
                        EventTracker tracker, StreamSelector.RankLookup ranks, WatchView view) {
    this.linksRepo = linksRepo;
    this.localStore = localStore;
    this.tracker = tracker;
    this.ranks = ranks;
    this.view = view;
    this.linksFetcher = new EpisodeLinksFetcher(linksRepo);
  }

  // ── Playing an episode ──────────

  /**
   * Fetches the links of the episode, selects one like the base option and starts it.
   */
  private void startPlayback(PlaybackOption base, MediaItem item, EpisodeEntry entry) {
    fetchLinks(item, entry.seasonMode, new LinksRepository.LinksCallback() {
      @Override
      public void onResponse(LinksResponse response) {
        if (destroyed) return;
        LinkItem selection =
            StreamSelector.select(StreamSelector.Query.fromSelection(base),
                    LinkMapper.mapLinks(response, item.episodeId), ranks);
        if (selection == null) {
          view.showError(item);
          return;
        }
        PlaybackOption playback = PlaybackOption.create(selection, entry.episode.number,
            entry.getSubtitles(), view.resolveSource(selection));
        // A freshly selected link starts with a new retry count.
        attempts = 0;
        view.showTitle(playback.label);
        applyPlayback(item, playback, false);
      }

      @Override
      public void onError(LoadError error) {
        if (!destroyed) view.showError(item);
      }
    });
  }

  /**
   * Requests the episode's links without using the result, unless in season mode.
   */
  private void prefetchLinks(MediaItem item, EpisodeEntry entry) {
    // The response goes to a listener that ignores it. Nothing is requested in season mode.
    if (!entry.seasonMode) linksRepo.fetchEpisodeSubtitles(item.id, item.episodeId, NO_OP_LISTENER);
  }

  private void fetchLinks(MediaItem item, boolean seasonMode, LinksRepository.LinksCallback cb) {
    // Season mode fetches by seasonId. Otherwise the request goes by episodeId.
    if (seasonMode) linksRepo.fetchEpisodeLinks(item.id, item.seasonId, cb);
    else linksRepo.fetchEpisodeSubtitles(item.id, item.episodeId, cb);
  }

  private static final LinksRepository.LinksCallback NO_OP_LISTENER = new LinksRepository.LinksCallback() {
    @Override
    public void onResponse(LinksResponse response) {
    }

    @Override
    public void onError(LoadError error) {
    }
  };

  // ── Loading links for the link sections ───────────────────────────

  /**
   * Loads all links of the item. For a series, the season is fetched first; when the
   * response is not in season mode, the episode's links are fetched instead.
   */
  private LinksRepository.Cancellable loadEpisodeLinks(final MediaItem item, final LoadCallback callback) {
    LinksRepository.LinksCallback cb = new LinksRepository.LinksCallback() {
      @Override
      public void onResponse(LinksResponse response) {
        // Series links are mapped with the item's episodeId, other items with 0.
        callback.onLoaded(LinkMapper.mapLinks(response, item.isSeries() ? item.episodeId : 0));
      }

      @Override
      public void onError(LoadError error) {
        callback.onFailed();
      }
    };
    // Non-series items need a single request. Series first ask for episode links, and ask again
    // for subtitles when the answer is not in season mode.
    if (!item.isSeries()) return linksRepo.fetchSeasonLinks(item.id, cb);
    return linksRepo.fetchEpisodeLinks(item.id, item.seasonId, new LinksRepository.LinksCallback() {
      @Override
      public void onResponse(LinksResponse response) {
        if (response.isSeasonMode()) {
          cb.onResponse(response);
        } else {
          // Replaces the first call's handle so that requestSections and release cancel the
          // request actually running.
          pendingCall = linksRepo.fetchEpisodeSubtitles(item.id, item.episodeId, cb);
        }
      }

      @Override
      public void onError(LoadError error) {
        callback.onFailed();
      }
    });
  }

  // ── Series navigation (episode list + next-episode info) ─────────────────────

  /**
   * Receives the resolved next episode.
   */
  private interface EpisodeCallback {
    void onEpisode(MediaItem item, EpisodeEntry entry);
  }

  /**
   * An episode together with the season mode of the response it came from.
   */
  static final class EpisodeEntry {
    final EpisodeDto episode;
    final boolean seasonMode;

    EpisodeEntry(EpisodeDto episode, boolean seasonMode) {
      this.episode = episode;
      this.seasonMode = seasonMode;
    }

    List<SubtitleDto> getSubtitles() {
      return episode.subtitles == null
          ? java.util.Collections.<SubtitleDto>emptyList()
          : episode.subtitles;
    }
  }

  /**
   * Fetches the links of a season; errors are ignored.
   */
  private void fetchLinksThen(MediaItem item, long seasonId, final LinksCallback callback) {
    linksRepo.fetchEpisodeLinks(item.id, seasonId, new LinksRepository.LinksCallback() {
      @Override
      public void onResponse(LinksResponse response) {
        // Errors are dropped. Callers then get no callback, and the next-episode info keeps its
        // previous state.
        if (!destroyed) callback.onLinks(response);
      }

      @Override
      public void onError(LoadError error) {
      }
    });
  }

  /**
   * Resolves the next episode of the current series item.
   */
  private void resolveCurrent(final EpisodeCallback callback) {
    final MediaItem item = currentItem;
    // No item, or a non-series item: the callback is never called.
    if (item == null || !item.isSeries()) return;
    fetchLinksThen(item, item.seasonId, new LinksCallback() {
      @Override
      public void onLinks(LinksResponse response) {
        pickEpisode(item, callback, response);
      }
    });
  }

  /**
   * Same series item moved to the given season and episode.
   */
  private static MediaItem withEpisode(MediaItem item, SeasonRef season, long episodeId) {
    // Keeps id and title; only the season and episode change.
    return MediaItem.series(item.id, item.title, season.id, season.number,
        season.title, episodeId);
  }

  /**
   * Builds the sections from the links for the current playback option.
   */
  private WatchSections buildSections(List<LinkItem> links) {
    PlaybackOption playback = currentPlayback;
    return playback == null
        ? WatchSections.EMPTY
        : WatchSections.build(playback.linkId, playback.serverId, playback.linkKind, links, ranks, filter);
  }

  private void drainWaiters() {
    // Copied before clearing so listeners that call requestSections again land in the emptied
    // list, not in this pass.
    List<SectionListener> drained = new ArrayList<>(waiters);
    waiters.clear();
    for (SectionListener listener : drained) listener.onUnavailable();
  }

  /**
   * The item's own season for a series; empty otherwise.
   */
  private static List<SeasonRef> seasonsOf(MediaItem item) {
    if (!item.isSeries()) return java.util.Collections.emptyList();
    SeasonRef season = new SeasonRef();
    // seasonId is the season id, matching how resolveCurrent fetches the season.
    season.id = item.seasonId;
    season.number = item.seasonNumber;
    season.title = item.seasonTitle;
    return java.util.Collections.singletonList(season);
  }

  private static void emitFirstEpisode(EpisodeCallback callback, MediaItem item, SeasonRef season, LinksResponse response) {
    // An empty season produces no callback.
    if (!response.getEpisodes().isEmpty()) {
      EpisodeDto episode = response.getEpisodes().get(0);
      callback.onEpisode(withEpisode(item, season, episode.id),
          new EpisodeEntry(episode, response.isSeasonMode()));
    }
  }

  /**
   * Picks the next episode; when only the next season is known, its first episode is
   * fetched.
   */
  private void pickEpisode(MediaItem item, EpisodeCallback callback, LinksResponse response) {
    EpisodeNeighbors.EpisodeNeighbor target = EpisodeNeighbors.nextEpisode(
        seasons, item.seasonId, response.getEpisodes(), item.episodeId);
    // Null means no next episode; the callback is not called.
    if (target == null) return;
    if (target.episode != null) {
      callback.onEpisode(withEpisode(item, target.season, target.episode.id),
          new EpisodeEntry(target.episode, response.isSeasonMode()));
      return;
    }
    // Only the next season is known, so it is fetched and its first episode is used.
    final SeasonRef season = target.season;
    fetchLinksThen(item, season.id, new LinksCallback() {
      @Override
      public void onLinks(LinksResponse r) {
        emitFirstEpisode(callback, item, season, r);
      }
    });
  }

  /**
   * Shows the next-episode info, or hides it when there is no next episode.
   */
  private void showEpisodeInfo(MediaItem item, LinksResponse response) {
    EpisodeNeighbors.EpisodeNeighbor target = EpisodeNeighbors.nextEpisode(
        seasons, item.seasonId, response.getEpisodes(), item.episodeId);
    if (target == null) {
      view.showEpisodeInfo(false, 0, 0, null);
    } else {
      // When only the next season is known, the episode number is 0 and the image is null.
      view.showEpisodeInfo(true, target.season.number,
          target.episode != null ? target.episode.number : 0,
          target.episode != null ? target.episode.imageUrl : null);
    }
  }

  // ── Public API ─────────────────────────

  /**
   * Loads the link sections for the current item. Loaded links are cached per item;
   * listeners arriving while a load for the same item runs wait for it. A load for
   * another item is cancelled and its listeners get {@code onUnavailable}.
   */
  public void requestSections(final SectionListener listener) {
    final MediaItem item = currentItem;
    if (item == null || currentPlayback == null) {
      listener.onUnavailable();
      return;
    }
    // Identity check: only the same MediaItem instance reuses cached links. Sections are rebuilt
    // with the current option and filter, so a filter change applies without a reload.
    if (cachedSections != null && cachedItem == item) {
      listener.onSections(buildSections(cachedSections));
      return;
    }
    // Joins the running load for the same item instead of starting another.
    if (pendingCall != null && pendingItem == item) {
      waiters.add(listener); // wait for the running load
      return;
    }
    // A load for another item is abandoned, and its waiters get onUnavailable.
    if (pendingCall != null) {
      pendingCall.cancel(); // load for another item
      drainWaiters();
    }
    waiters.add(listener);
    pendingItem = item;
    pendingCall = loadEpisodeLinks(item, new LoadCallback() {
      @Override
      public void onLoaded(List<LinkItem> links) {
        pendingCall = null;
        if (destroyed) return;
        // The item changed while loading. The links are not cached, and the waiters get
        // onUnavailable.
        if (item != currentItem) { drainWaiters(); return; } // item changed meanwhile
        cachedSections = links;
        cachedItem = item;
        List<SectionListener> drained = new ArrayList<>(waiters);
        waiters.clear();
        for (SectionListener l : drained) l.onSections(buildSections(links));
      }

      @Override
      public void onFailed() {
        pendingCall = null;
        // A failure leaves the cache untouched.
        if (!destroyed) drainWaiters();
      }
    });
  }

  /**
   * Handles a playback error status code. When it should be retried, the current link is reloaded;
   * otherwise the status code is passed to the view. Returns false when nothing is playing.
   */
  public boolean handlePlaybackError(int statusCode) {
    MediaItem item = currentItem;
    PlaybackOption playback = currentPlayback;
    if (item == null || playback == null) return false;
    // The count is raised before reloading, and the cache is dropped so the next requestSections
    // loads again.
    if (HttpErrors.isForbidden(statusCode, attempts)) {
      attempts++;
      linksRepo.updateSelection(item);
      cachedSections = null;
      loadPlayback(item, playback.linkId);
      return true;
    }
    // Not retried: the status code goes to the view as an error.
    view.onPlaybackFailed(statusCode, true);
    return true;
  }

  /**
   * Starts the next episode with a link like the current one.
   */
  public void playCurrent() {
    PlaybackOption playback = currentPlayback;
    if (playback == null) return;
    resolveCurrent(new EpisodeCallback() {
      @Override
      public void onEpisode(MediaItem item, EpisodeEntry entry) {
        // Uses the option captured when playCurrent was called, not one current when the response
        // arrives.
        startPlayback(playback, item, entry);
      }
    });
  }

  /**
   * Requests the links of the next episode in advance.
   */
  public void prefetchCurrent() {
    resolveCurrent(new EpisodeCallback() {
      @Override
      public void onEpisode(MediaItem item, EpisodeEntry entry) {
        prefetchLinks(item, entry);
      }
    });
  }

  /**
   * Cancels running calls; later results are ignored.
   */
  public void release() {
    // Set first so callbacks that still arrive return early.
    destroyed = true;
    if (linksCall != null) {
      linksCall.cancel();
      linksCall = null;
    }
    if (pendingCall != null) {
      pendingCall.cancel();
      pendingCall = null;
    }
    waiters.clear();
  }

  /**
   * Sets the title filter used when building sections.
   */
  public void setFilter(WatchSections.TitleFilter filter) {
    this.filter = filter;
  }

  /**
   * Opens an item. Without seasons, a series uses its own season.
   */
  public void open(MediaItem item, PlaybackOption playback, List<SeasonRef> seasonRefs) {
    // Null or empty seasons fall back to the item's own season, or to none for a non-series item.
    this.seasons = seasonRefs == null || seasonRefs.isEmpty() ? seasonsOf(item) : seasonRefs;
    attempts = 0;
    applyPlayback(item, playback, false);
  }

  /**
   * Switches to another link of the current item.
   */
  public void selectLink(LinkItem link) {
    MediaItem item = currentItem;
    PlaybackOption playback = currentPlayback;
    // Selecting the link already playing does nothing; the link id is compared with linkId.
    if (item == null || playback == null || link.id == playback.linkId) return;
    attempts = 0;
    // episodeNumber and subtitles carry over from the current option; everything else comes from the link.
    // Playback resumes.
    applyPlayback(item, new PlaybackOption(link.id, link.episodeId, playback.episodeNumber,
        link.fileUrl, view.resolveSource(link), link.kind.name(), link.resolutionId,
        link.serverId, link.websiteId, playback.subtitles, link.resolution, link.title), true);
  }

  public MediaItem getCurrentItem() {
    return currentItem;
  }

  /**
   * Makes the item and option current, saves and tracks them, starts playback and,
   * for a series, shows the next-episode info.
   */
  private void applyPlayback(MediaItem item, PlaybackOption playback, boolean resume) {
    // Cached links belong to one item instance and are dropped when another is applied.
    if (item != cachedItem) cachedSections = null;
    currentItem = item;
    currentPlayback = playback;
    localStore.saveLink(item, playback);
    tracker.track(String.valueOf(playback.linkId));
    view.showPlayback(item, playback, resume);
    // Non-series items hide the next-episode info at once. Series show it only after the season
    // response.
    if (!item.isSeries()) {
      view.showEpisodeInfo(false, 0, 0, null);
      return;
    }
    fetchLinksThen(item, item.seasonId, new LinksCallback() {
      @Override
      public void onLinks(LinksResponse response) {
        showEpisodeInfo(item, response);
      }
    });
  }

  private void loadPlayback(MediaItem item, long linkId) {
    linksCall = linksFetcher.loadLinks(item, linkId, new EpisodeLinksFetcher.LinksListener() {
      @Override
      public void onLinkFound(EpisodeLinksFetcher.FoundLink found) {
        linksCall = null;
        if (destroyed) return;
        // The reload resumes playback. attempts is not reset here.
        applyPlayback(item, PlaybackOption.create(found.link, found.number, found.subtitles,
            view.resolveSource(found.link)), true);
      }

      @Override
      public void onEmpty() {
        linksCall = null;
        if (!destroyed) view.showError(item);
      }

      @Override
      public void onError(LoadError error) {
        linksCall = null;
        // Nothing is reported once no option is current.
        if (destroyed || currentPlayback == null) return;
        view.onPlaybackFailed(0, false);
      }
    });
  }
}
