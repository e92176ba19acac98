/*
 * Shows a title's details on a TV device. It reads "vType" and "id" from the intent, loads them
 * through DetailsViewModel, and redraws the header, action labels and content rows each time the
 * item LiveData changes. Play, episode and link playback go through dispatchPlayAction. That
 * method asks AccessChecker for a strict decision, then either starts playback via LinksNavigator,
 * opens login and re-runs the action once the view model is ready, or shows a subscription message
 * or handoff. Work that runs once, such as setting the playback source, the access check and an
 * optional resume, happens in onFirstBind when the first item is bound.
 */
package com.zenledor.android.feature.tv;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import access.AccessChecker;

import app.browse.PosterItem;
import app.catalog.CatalogAdapter;
import app.catalog.CatalogItem;
import app.catalog.CatalogItemFactory;
import app.deeplink.Destination;
import app.deeplink.LoginLauncher;
import app.deeplink.Navigator;
import app.details.ActionBar;
import app.details.CommentsSheet;
import app.details.DetailActions;
import app.details.FavoriteController;
import app.details.MovieInfoDialog;
import app.details.SeasonEpisodesView;
import app.details2.DetailsFormatter;
import app.details2.DetailsPage;
import app.details2.DetailsViewModel;
import app.details2.FeatureTags;
import app.details2.ItemDetails;
import app.details2.ItemState;
import app.details2.LinksNavigator;
import app.details2.PlayState;
import app.details2.PlaybackGate;
import app.details2.ResumeTextFormatter;
import app.details2.SeasonEpisodes;
import app.focus.FocusScaler;
import home.RowsAdapter;
import home.ImpressionSet;
import app.home.TimeFormatter;
import app.tv.handoff.HandoffMediaKeys;
import app.tv.handoff.HandoffPurpose;
import app.tv.handoff.TvHandoffController;
import app.ui.common.LabelResources;
import app.ui2.BaseActivity;
import app.ui2.ConsumableValue;
import app.util.TextFormatter;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.zenledor.android.R;
import com.zenledor.android.core.analytics.AnalyticsEvents;
import com.zenledor.android.data.local.LinkCache;
import com.zenledor.android.feature.details.gallery.GalleryActivity;
import com.zenledor.android.feature.details.gallery.PosterSources;
import com.zenledor.android.models.links.EpisodeDto;
import com.zenledor.android.models.single_details.Genre;
import com.zenledor.android.utils.ToastHelper;

import container.AppContainer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * TV device details.
 */
public class TvDetailsActivity extends BaseActivity
        implements LinksNavigator.NavigationCallback, CatalogAdapter.CatalogListener,
                   ActionBar.ActionListener, ActionBar.TitleFormatter {

    private ImageView backdropView;
    private ImageView posterView;
    private TextView titleView;
    private TextView subtitleView;
    private TextView ratingView;
    private TextView metaView;
    private TextView genresView;
    private TextView overviewView;
    private ActionBar actionsPanel;
    /**
     * Shows the recommendation, similar and gallery rows built by buildSections.
     */
    private RowsAdapter detailsAdapter;
    private String itemId;
    private String videoType;
    /**
     * The last item bound to the header. It is compared by reference to decide whether the header
     * and actions are rebuilt. While it is null, the next bind counts as the first one.
     */
    private ItemDetails currentItem;
    private DetailsViewModel viewModel;
    private LinksNavigator playbackActions;
    /** Resolves the strict access decision for play actions. */
    private AccessChecker accessPolicy;
    private PlaybackGate progressTracker;
    private LoginLauncher loginGate;
    private FavoriteController favoriteToggler;
    private RequestManager imageLoader;
    /**
     * True only on a fresh launch whose intent has "resume" set. It is cleared after the first
     * resume, so recreating the activity does not replay it.
     */
    private boolean resumePending;
    private TimeFormatter.StringResolver stringProvider;
    private ResumeTextFormatter resumeFormatter;
    private DetailsFormatter metaFormatter;
    /** Season/episode popup. */
    private SeasonEpisodesView episodesSheet;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tv_details);
        // If either extra is missing, the activity finishes before any helper is created. That is
        // why onDestroy null-checks playbackActions.
        videoType = ItemDetails.normalizeType(getIntent().getStringExtra("vType"));
        itemId = getIntent().getStringExtra("id");
        if (videoType == null || itemId == null) {
            finish();
            return;
        }
        // The first child of the content root gets an accessibility label chosen by whether the
        // type is "tvseries".
        LabelResources.setAccessibleLabel(((ViewGroup) findViewById(android.R.id.content)).getChildAt(0),
                LabelResources.getToggleLabelRes("tvseries".equals(videoType)));
        resumePending = savedInstanceState == null
                && getIntent().getBooleanExtra("resume", false);
        // A content view is tracked only on first creation, not when the activity is recreated
        // from saved state.
        if (savedInstanceState == null) AnalyticsEvents.trackContentView(videoType, itemId);

        AppContainer container = AppContainer.getInstance();
        accessPolicy = container.getAccessChecker();
        // Any subscription change that PlaybackGate reports is routed to onSubscriptionChanged.
        progressTracker = new PlaybackGate(this, accessPolicy,
                subscribed -> onSubscriptionChanged(subscribed));
        playbackActions = new LinksNavigator(this, this,
                container.getLinksRepository(), new LinkCache(container.getPreferenceStore()));
        loginGate = new LoginLauncher(this);
        favoriteToggler = new FavoriteController(this, container.getFavoritesFolderRepository());
        imageLoader = Glide.with(this);
        // Resolves strings through the application context. It is shared by both formatters and by
        // the feature tag labels.
        stringProvider = getApplicationContext()::getString;
        resumeFormatter = new ResumeTextFormatter(stringProvider);
        metaFormatter = new DetailsFormatter(stringProvider);

        bindViews();
        viewModel = new ViewModelProvider(this).get(DetailsViewModel.class);
        // Item changes redraw the content. The loading flag toggles the spinner and error views.
        // The watch LiveData carries one-off string resource ids that are shown as toasts.
        viewModel.getItemLiveData().observe(this, value -> onItemsChanged(value));
        viewModel.getIsLoadingLiveData().observe(this, value -> onAuthChanged(value));
        viewModel.getWatchLiveData().observe(this, value -> showMessage((ConsumableValue) value));
        viewModel.load(videoType, itemId);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (playbackActions != null) playbackActions.cancelPending();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The view model's state is cleared on every resume, including the first one.
        viewModel.clearState();
    }

    private void bindViews() {
        backdropView = findViewById(R.id.iv_tv_details_background);
        posterView = findViewById(R.id.iv_tv_details_poster);
        posterView.setClipToOutline(true);
        titleView = findViewById(R.id.tv_tv_details_name);
        subtitleView = findViewById(R.id.tv_tv_details_orig_name);
        ratingView = findViewById(R.id.tv_tv_details_rate);
        metaView = findViewById(R.id.tv_tv_details_date_time_area);
        genresView = findViewById(R.id.tv_tv_details_genres);
        overviewView = findViewById(R.id.tv_tv_details_storyline);
        actionsPanel = new ActionBar(
                (ViewGroup) findViewById(R.id.layout_tv_details_actions),
                (TextView) findViewById(R.id.tv_tv_details_more),
                this, this);
        RecyclerView rootRecycler = findViewById(R.id.rv_tv_details_root);
        detailsAdapter = new RowsAdapter(imageLoader, this);
        rootRecycler.setLayoutManager(new LinearLayoutManager(this));
        // With no item animator, each submit from refreshContent updates the rows without change
        // animations.
        rootRecycler.setItemAnimator(null);
        rootRecycler.setAdapter(detailsAdapter);
        View playButton = findViewById(R.id.btn_tv_details_play);
        FocusScaler.applyFocusScale(playButton);
        playButton.setOnClickListener(v -> onPlayClick(v));
    }

    private void onItemsChanged(List value) {
        refreshContent();
    }

    private void onAuthChanged(Boolean value) {
        // The spinner shows only while loading before any item exists. The error view shows only
        // when loading has stopped and there is still no item.
        boolean showLoadingOnly = Boolean.TRUE.equals(value) && viewModel.getItem() == null;
        findViewById(R.id.pb_tv_details_loading).setVisibility(showLoadingOnly ? View.VISIBLE : View.GONE);
        findViewById(R.id.tv_tv_details_error)
                .setVisibility(showLoadingOnly || viewModel.getItem() != null ? View.GONE : View.VISIBLE);
        if (showLoadingOnly) {
            findViewById(R.id.btn_tv_details_play).requestFocus();
        }
    }

    private void showMessage(ConsumableValue value) {
        // Takes the value out of its wrapper. A null result shows no toast.
        Integer messageRes = (Integer) value.take();
        if (messageRes != null) new ToastHelper(this).showError(getString(messageRes));
    }

    /** Builds the root list sections. */
    private List buildSections(DetailsPage item) {
        // Rows are added in this order: recommendations, similars, gallery. A null page gives an
        // empty list, and empty sources add no row.
        List sections = new ArrayList(3);
        if (item == null) return sections;
        addSection(sections, "recommendations", getString(R.string.recommendations), item.recommendations);
        addSection(sections, "similars", getString(R.string.similars), item.similars);
        if (!item.gallery.isEmpty()) {
            List cells = new ArrayList(item.gallery.size());
            for (int i = 0; i < item.gallery.size(); i++) {
                // Each gallery cell has the key "g:" + index and carries its Integer index as its
                // tag. For example, the third image gets key "g:2" and tag 2, and onItemClick
                // opens the gallery at position 2.
                cells.add(CatalogItem.builder(CatalogItem.ItemKind.WIDE, "g:" + i)
                        .setImageUrl((String) item.gallery.get(i)).setTag(Integer.valueOf(i)).build());
            }
            sections.add(new ImpressionSet("gallery", getString(R.string.gallery), cells));
        }
        return sections;
    }

    private static void addSection(List out, String key, String title, List items) {
        // An empty list adds no row. Every element must be a PosterItem, or the cast fails.
        if (items.isEmpty()) return;
        List cells = new ArrayList(items.size());
        for (Iterator it = items.iterator(); it.hasNext(); ) {
            PosterItem item = (PosterItem) it.next();
            cells.add(CatalogItemFactory.posterItem(item).build());
        }
        out.add(new ImpressionSet(key, title, cells));
    }

    private void refreshContent() {
        ItemDetails item = viewModel.getItem();
        if (item == null) return;
        ItemState state = viewModel.getController();
        findViewById(R.id.tv_tv_details_error).setVisibility(View.GONE);
        findViewById(R.id.pb_tv_details_loading).setVisibility(View.GONE);
        findViewById(R.id.pb_tv_details_content).setVisibility(View.VISIBLE);
        // Worked out before currentItem is overwritten, so onFirstBind runs only for the first
        // item bound.
        boolean firstApply = currentItem == null;
        // The header and action set are rebuilt only when the view model returns a different item
        // instance. The meta line, labels, rows and an open episodes sheet are refreshed on every
        // change.
        if (currentItem != item) {
            currentItem = item;
            bindHeader(item);
            actionsPanel.setActions(DetailActions.buildActions(item.isTvSeries(),
                    !item.seasons.isEmpty(), item.trailer != null));
            if (firstApply) onFirstBind(item);
        }
        genresView.setText(buildMetaLine(item, state.isWatched));
        actionsPanel.updateLabels(resumeFormatter.getStatusText(state.playState),
                state.isFavorite, resumeFormatter.getSeriesProgressText(state.playState));
        detailsAdapter.submit(buildSections(viewModel.getProgress()), null);
        if (episodesSheet != null && episodesSheet.isShowing()) {
            episodesSheet.update(item, state);
        }
    }

    private void bindHeader(ItemDetails item) {
        // item.backdropUrl is used as the backdrop URL unless it is a placeholder, in which case
        // item.poster is used.
        String backdropUrl = PosterSources.isPlaceholder(item.backdropUrl)
                ? item.poster : item.backdropUrl;
        // The backdrop is loaded at a fixed size of 1280x720.
        imageLoader.load(backdropUrl).override(1280, 720).centerCrop().into(backdropView);
        imageLoader.load(item.poster).centerCrop().placeholder(R.drawable.placeholder_poster)
                .into(posterView);
        titleView.setText(item.title);
        // The original title is shown only if it is non-empty and differs from the main title.
        boolean hasOriginal = item.originalTitleText != null
                && !item.originalTitleText.isEmpty()
                && !item.originalTitleText.equals(item.title);
        subtitleView.setText(hasOriginal ? item.originalTitleText : "");
        subtitleView.setVisibility(hasOriginal ? View.VISIBLE : View.GONE);
        // Falls back to shareOriginalTitle when scores.imdbScore is empty. A blank or "0" rating hides the
        // view, and " 7.5 " shows as the Rating label followed by " 7.5" trimmed.
        String rating = item.scores.imdbScore.isEmpty() ? item.shareOriginalTitle : item.scores.imdbScore;
        boolean hasRating = rating != null && !rating.trim().isEmpty()
                && !"0".equals(rating.trim());
        ratingView.setText(hasRating
                ? getString(R.string.Rating) + " " + rating.trim() : "");
        ratingView.setVisibility(hasRating ? View.VISIBLE : View.GONE);
        DetailsFormatter.Metadata metadata = metaFormatter.buildMetadata(item);
        // Year, runtime, certificate and country are joined, and empty parts are skipped.
        metaView.setText(joinNonEmpty(metadata.year, metadata.runtime,
                metadata.certificate, metadata.country));
        overviewView.setText(item.description != null ? item.description.trim() : "");
    }

    private static String joinNonEmpty(String... parts) {
        StringBuilder b = new StringBuilder();
        for (String part : parts) {
            if (part == null || part.trim().isEmpty()) continue;
            // For example, joinNonEmpty("2020", null, " 16+ ", "") gives "2020 · 16+": blank parts
            // are dropped, kept parts are trimmed, and the separator is added only between kept
            // parts.
            b.append(b.length() == 0 ? "" : " \u00B7 ").append(part.trim());
        }
        return b.toString();
    }

    private String buildMetaLine(ItemDetails item, boolean isWatched) {
        List parts = new ArrayList();
        // Tolerates a null genre list, and skips null entries or entries with no name.
        if (item.genres != null) {
            for (Iterator it = item.genres.iterator(); it.hasNext(); ) {
                Genre genre = (Genre) it.next();
                if (genre != null && genre.getName() != null) parts.add(genre.getName());
            }
        }
        // Feature tags come after the genres on the same line, labelled from the item flags and
        // the watched state.
        for (FeatureTags.Feature tag : FeatureTags.buildFeatureTags(item.flags, isWatched)) {
            parts.add(FeatureTags.labelFor(stringProvider, tag, item.flags));
        }
        return joinNonEmpty((String[]) parts.toArray(new String[0]));
    }

    private void onPlayClick(View view) {
        // This click only calls stopLoading. Starting playback goes through onAction's PLAY case.
        viewModel.stopLoading();
    }

    @Override
    public void onItemFocus(CatalogItem item, int position) {
    }

    @Override
    public void onItemClick(CatalogItem item, int position) {
        // The tag tells poster cells, which open another title's details, apart from gallery
        // cells, whose Integer tag is an image index.
        Object value = item.tag;
        if (value instanceof PosterItem) {
            PosterItem model = (PosterItem) value;
            Navigator.openDetails(this, model.type, model.id);
        } else if (value instanceof Integer) {
            DetailsPage item2 = viewModel.getProgress();
            // The gallery is checked again because the page may have changed since the row was
            // built.
            if (item2 != null && !item2.gallery.isEmpty()) {
                startActivity(GalleryActivity.newIntent(this, item2.gallery, ((Integer) item.tag).intValue()));
            }
        }
    }

    private void onSubscriptionChanged(boolean active) {
        onSubscriptionRequired();
    }

    @Override
    public void onSubscriptionRequired() {
        TvHandoffController.show(this,
                HandoffPurpose.RENEW, HandoffMediaKeys.buildMediaKey(videoType, itemId));
    }

    @Override
    public String formatTitle(DetailActions.DetailAction action) {
        switch (action) {
            case EPISODES:
                return getString(R.string.episodes);
            case LINKS:
                return getString(R.string.stream_sources);
            case FAVORITE:
                // The label follows the current favorite state of the controller.
                return getString(viewModel.getController().isFavorite
                        ? R.string.watchlist_added
                        : R.string.watchlist);
            case COMMENTS: {
                int count = getCommentCount();
                return count > 0
                        ? getString(R.string.comments_count, TextFormatter.formatCount(count))
                        : getString(R.string.comments);
            }
            case TRAILER:
                return getString(R.string.trailer);
            case MORE:
                return getString(R.string.more);
            // Any other action, such as PLAY, is labelled with the resume status text from the
            // play state.
            default:
                return resumeFormatter.getStatusText(viewModel.getController().playState);
        }
    }

    private int getCommentCount() {
        DetailsPage page = viewModel.getProgress();
        ItemDetails item = viewModel.getItem();
        // Uses the page's comment count when the page is loaded, otherwise item.commentsCount, and
        // 0 when neither exists.
        return page != null ? page.commentsCount : (item == null ? 0 : item.commentsCount);
    }

    @Override
    public void onAction(DetailActions.DetailAction action) {
        ItemDetails item = viewModel.getItem();
        // Actions are ignored until an item has loaded.
        if (item == null) return;
        switch (action) {
            case PLAY:
                startMainPlay();
                break;
            case EPISODES:
                // The sheet is kept so that refreshContent can push season changes into it while
                // it is showing.
                episodesSheet = SeasonEpisodesView.show(this, item, viewModel.getController(),
                        new SeasonEpisodesView.Listener() {
                            @Override
                            public void onSeasonClick(long seasonId) {
                                viewModel.selectSeason(seasonId);
                            }

                            @Override
                            public void onEpisodeClick(EpisodeDto episode) {
                                openEpisode(episode);
                            }
                        });
                break;
            case LINKS:
                startLinksPlayback(item);
                break;
            case FAVORITE:
                onFavoriteClick();
                break;
            case COMMENTS:
                CommentsSheet.show(this, itemId, item.title, getCommentCount());
                break;
            case TRAILER:
                // Opens the trailer's thumbnail field in a web view, and only if the item has a
                // trailer.
                if (item.trailer != null) Navigator.openWebView(this, item.trailer.thumbnail);
                break;
            case MORE:
                MovieInfoDialog.show(this, item);
                break;
        }
    }

    private void onFavoriteClick() {
        // A logged-in user toggles right away, passing the current favorite state. The result goes
        // to setWatchedFlag.
        if (LoginLauncher.isLoggedIn()) {
            favoriteToggler.toggle(itemId, viewModel.getController().isFavorite,
                    viewModel::setWatchedFlag);
            return;
        }
        // Logged-out flow: ask for login; on success toggle the watchlist state.
        loginGate.launch(Destination.createDetails(videoType, itemId, "favorite"),
                () -> onFavoriteLoginGranted());
    }

    private void onFavoriteLoginGranted() {
        viewModel.runWhenReady(() -> toggleFavoriteOnServer());
    }

    private void toggleFavoriteOnServer() {
        // After login the toggle only adds. If the title was already a favorite, nothing happens,
        // so logging in never removes an existing favorite.
        if (!viewModel.getController().isFavorite) {
            favoriteToggler.toggle(itemId, false, viewModel::setWatchedFlag);
        }
    }

    private void onEpisodeAction(EpisodeDto episode) {
        openEpisode(episode);
    }

    private void startMainPlay() {
        ItemDetails item = viewModel.getItem();
        if (item == null) return;
        // The retry action is startMainPlay itself, so after login the access check runs again on
        // the latest item.
        dispatchPlayAction(item, () -> startMainPlay(), () -> startPlayback(item));
    }

    private void startPlayback(ItemDetails item) {
        viewModel.clearState();
        // Preview country codes open play directly. Otherwise the current play state picks the
        // action.
        if (AccessChecker.isPreview(item.countryCode)) {
            playbackActions.openPlay(itemId, item);
        } else {
            playbackActions.dispatchAction(itemId, item, viewModel.getController().playState);
        }
    }

    private void openEpisode(EpisodeDto episode) {
        ItemDetails item = viewModel.getItem();
        ItemState state = viewModel.getController();
        // A season must be selected in the controller. Without one, the episode is not opened.
        if (item == null || state.seasons == null) return;
        long seasonId = state.seasons.seasonId;
        dispatchPlayAction(item, () -> onEpisodeAction(episode),
                () -> startEpisodePlayback(item, seasonId, episode));
    }

    private void startEpisodePlayback(ItemDetails item, long seasonId, EpisodeDto episode) {
        playbackActions.openSeason(itemId, item, seasonId, episode.id);
    }

    private void startLinksPlayback(ItemDetails item) {
        if (!item.isTvSeries()) {
            playbackActions.openPlay(itemId, item);
            return;
        }
        ItemState state = viewModel.getController();
        SeasonEpisodes seasons = state.seasons;
        PlayState playState = state.playState;
        // For series, the season comes from the selected seasons, or else playState.seasonId.
        // playState.episodeId is passed only when that season matches playState.seasonId,
        // otherwise 0. For example, with seasonId 3 and episodeId 12, selecting season 3 passes
        // (3, 12) and selecting season 4 passes (4, 0).
        long seasonId = seasons != null ? seasons.seasonId : playState.seasonId;
        long episodeId = seasonId == playState.seasonId ? playState.episodeId : 0L;
        playbackActions.openSeason(itemId, item, seasonId, episodeId);
    }

    private void onFirstBind(ItemDetails item) {
        // Runs once per activity instance, on the first non-null item.
        playbackActions.setSource(LinksNavigator.toPlaybackSource(item));
        progressTracker.checkAccess(item);
        if (resumePending) {
            resumePending = false;
            playbackActions.resume(itemId, item.isTvSeries(), item.title);
        }
        // Posted to the view's queue so the focus reset runs after the new actions are laid out.
        backdropView.post(actionsPanel::resetFocus);
    }

    private void dispatchPlayAction(ItemDetails item, Runnable retryPending,
                                    Runnable allowedAction) {
        // ALLOWED runs the action right away. Any outcome other than the three named cases shows
        // the renew handoff.
        switch (accessPolicy.checkAccessStrict(item.countryCode, item.isAdult)) {
            case ALLOWED:
                allowedAction.run();
                break;
            case NEED_LOGIN:
                // After login, the view model waits until it is ready and then runs the retry
                // action, which enters dispatchPlayAction again.
                loginGate.launch(Destination.createDetails(videoType, itemId, "play"),
                        () -> resumeAfterLogin(retryPending));
                break;
            case SUBSCRIPTION_EXPIRED:
                // The subscription status is re-fetched with no callback, and the user is told the
                // content is no longer available.
                AppContainer.getInstance().getSubscriptionRepository().fetchActiveStatus(null);
                new ToastHelper(this).showError(getString(R.string.content_no_longer_available));
                break;
            default:
                onSubscriptionRequired();
                break;
        }
    }

    private void resumeAfterLogin(Runnable action) {
        viewModel.runWhenReady(action);
    }
}
