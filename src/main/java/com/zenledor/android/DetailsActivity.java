/*
 * Shows one movie or series, given by the "vType" and "id" intent extras, as one scrolling list of
 * sections on a phone or as two columns when the layout has detail_rv_secondary. DetailsViewModel
 * loads the item, and its LiveData feed section lists into RowAdapters built from a single shared
 * RowFactory row set. bindContent applies the loaded item to the header, playback and replayed
 * actions the first time it runs with an item. Clicks from rows and the header pass through
 * checkAccess, which either runs the action, launches login or plans with a retry deferred through
 * viewModel.runWhenReady, or reports an expired subscription. A scroll anchor (a section type plus
 * a pixel offset below the header) is written in onSaveInstanceState and reapplied after sections
 * are resubmitted.
 */
package com.zenledor.android;

import entitlements.Entitlements;

import app.browse.PosterItem;
import app.deeplink.Destination;
import app.deeplink.LoginLauncher;
import app.deeplink.Navigator;
import app.deeplink.PendingActionStore;
import app.deeplink.PendingActionViewModel;
import app.deeplink.PlansLauncher;
import app.details.rows.DetailsCallbacks;
import app.details.rows.FlagUtils;
import app.details.rows.ImageKind;
import app.details.rows.RowAdapter;
import app.details.rows.RowContext;
import app.details.rows.RowFactory;
import app.details.rows.RowPartitioner;
import app.details.rows.SectionItem;
import app.details.rows.SectionLookup;
import app.details2.DetailsDialogs;
import app.details2.DetailsPage;
import app.details2.DetailsViewModel;
import app.details2.ItemDetails;
import app.details2.LinksNavigator;
import app.details2.PersonNavigator;
import app.details2.PlaybackGate;
import app.details2.PlayState;
import app.details2.ReportDialog;
import app.tvremote.TvMiniBar;
import app.tvremote.TvMiniBarDefaults;
import app.ui2.ConsumableValue;
import app.ui2.InsetPadding;
import app.ui2.OrientationUtils;
import app.ui2.RtlLocale;
import app.ui2.ViewMargins;

import access.AccessChecker;

import comments.CommentsSheet;

import app.session.SessionManager;

import container.AppContainer;

import support.DownloadStatus;
import folders.FolderResults;

import ui.dialog.BottomSheetDialogBuilder;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.core.view.OneShotPreDrawListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zenledor.android.core.analytics.AnalyticsEvents;
import com.zenledor.android.core.config.AppSettings;
import com.zenledor.android.data.local.LinkCache;
import com.zenledor.android.feature.details.gallery.GalleryActivity;
import com.zenledor.android.feature.details.gallery.PosterSources;
import com.zenledor.android.feature.favorites.FavoriteFolderPicker;
import com.zenledor.android.feature.series.EpisodesActivity;
import com.zenledor.android.feature.series.EpisodesArgs;
import com.zenledor.android.models.links.EpisodeDto;
import com.zenledor.android.models.single_details.Genre;
import com.zenledor.android.models.single_details.SeasonRef;
import com.zenledor.android.utils.ToastHelper;

import java.util.List;

/**
 * Details screen for a movie or series.
 */
public class DetailsActivity extends AppCompatActivity
        implements LinksNavigator.NavigationCallback, DetailsCallbacks, Destination.HasDestination, TvMiniBar.TvMiniBarHost {

    /**
     * Wraps the incoming context through RtlLocale before the activity uses it, so resources and
     * configuration come from the wrapped context.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(RtlLocale.wrapWithFarsi(newBase));
    }

    /**
     * Fetched from ViewModelProvider after the intent check in onCreate, so the same instance
     * survives activity recreation; it stays null when onCreate finishes early.
     */
    private DetailsViewModel viewModel;
    /**
     * Normalized by ItemDetails.normalizeType; if this or videoId is null, onCreate finishes the
     * activity before any view setup.
     */
    private String videoType;
    private String videoId;
    private RecyclerView primaryRecyclerView;
    /**
     * Null on the single-list layout, where primaryRecyclerView is the only list.
     */
    private RecyclerView secondaryRecyclerView;
    private RowAdapter primaryAdapter;
    /**
     * Null whenever secondaryRecyclerView is null; applySections checks this field to decide
     * whether to split sections into two columns.
     */
    private RowAdapter secondaryAdapter;
    private LinksNavigator playbackTracker;
    /**
     * Built in onCreate with showPlans as its callback; checkAccess falls back to its
     * requestAccess for any access result it does not handle itself.
     */
    private PlaybackGate actionBarController;
    /**
     * launch(destination, onSuccess) runs onSuccess after login; its listener forwards a returning
     * destination's action to syncSectionAction.
     */
    private LoginLauncher loginActionHandler;
    private PlansLauncher downloadActionHandler;
    /**
     * Backed by PendingActionViewModel.store, so actions offered before the item has loaded
     * survive recreation until bindContent consumes them.
     */
    private PendingActionStore pendingActionHandler;
    private View headerView;
    private TextView titleView;
    /**
     * Set only on first creation with the "resume" extra, and cleared by bindContent once used, so
     * a recreated activity never resumes a second time.
     */
    private boolean shouldResumePlayback;
    /**
     * Derived from the inflated layout: true when detail_rv_secondary exists.
     */
    private boolean isTablet;
    /**
     * The "from" extra; when non-null, back navigation opens the main screen instead of returning
     * to the previous screen.
     */
    private String fromSource;

    /** Section to scroll back to after a restore, and its offset below the header. */
    private SectionItem.SectionType pendingScrollAnchor;
    /**
     * Saved as the row top minus the list's top padding and header inset; restoreScrollPosition
     * adds the inset back when scrolling to the anchor.
     */
    private int pendingScrollOffset;

    private AppSettings appSettings;
    private SessionManager appConfig;
    private AccessChecker accessPolicy;

    // Anchor-restore state
    private boolean anchorListenerPending;

    /**
     * Guards bindContent so title, playback source, access check and pending actions are applied
     * only once per activity instance.
     */
    private boolean titleApplied;
    /**
     * The most recently created sheet; while it is showing, setCommentsExpanded reuses it instead
     * of opening another.
     */
    private CommentsSheet commentsSheet;

    /**
     * Setup order matters here: the theme and content view come before any findViewById, the
     * header comes before the lists, and the saved anchor is read before the view model observers
     * can submit sections.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate and setContentView so the inflated views
        // pick it up.
        setTheme(R.style.PopUpCustom);
        super.onCreate(savedInstanceState);
        RtlLocale.forceRtl(this);
        OrientationUtils.applyOrientation(this);
        // Every findViewById below depends on this layout, including the tablet check.
        setContentView(R.layout.activity_details);

        AppContainer container = AppContainer.getInstance();
        appConfig = container.getAuthStore();
        appSettings = container.getAppSettings();
        accessPolicy = container.getAccessChecker();

        // When PlaybackGate needs a plan, it calls back with whether the download flow was
        // requested, and that value picks the "download" or "play" action in showPlans.
        actionBarController = new PlaybackGate(
                this, accessPolicy, useDownloadFlow -> showPlans(useDownloadFlow));

        loginActionHandler = new LoginLauncher(this)
                .setListener(this::onSeasonSelected);

        downloadActionHandler = new PlansLauncher(this)
                .setListener(this::onEpisodeSelected);

        // Scoped to this activity through ViewModelProvider, so pending actions live as long as
        // the screen across rotations.
        PendingActionViewModel pendingViewModel = new ViewModelProvider(this)
                .get(PendingActionViewModel.class);
        pendingActionHandler = new PendingActionStore(pendingViewModel.store);

        videoType = ItemDetails.normalizeType(getIntent().getStringExtra("vType"));
        videoId = getIntent().getStringExtra("id");
        fromSource = getIntent().getStringExtra("from");
        // Only a fresh launch can resume; after a restore the extra is ignored because
        // savedInstanceState is non-null.
        shouldResumePlayback = savedInstanceState == null && getIntent().getBooleanExtra("resume", false);

        // Without a type and id nothing can be loaded, so the screen closes without building views
        // or a view model.
        if (videoType == null || videoId == null) {
            finish();
            return;
        }

        // Counted once per opening, not again on each configuration change.
        if (savedInstanceState == null) {
            AnalyticsEvents.trackContentView(videoType, videoId);
        }

        playbackTracker = new LinksNavigator(this, this, container.getLinksRepository(),new LinkCache(container.getPreferenceStore()));

        // The layout defines the column mode, so no screen-size check is needed.
        isTablet = findViewById(R.id.detail_rv_secondary) != null;

        // setupTransparentStatusBar reads isTablet, which is set above, and setupRecyclerViews
        // attaches a listener to headerView, which setupHeader must assign first.
        setupTransparentStatusBar();
        setupHeader();
        setupRecyclerViews();

        // Parses the anchor written by onSaveInstanceState; the first submission of sections tries
        // to scroll back to it.
        if (savedInstanceState != null) {
            pendingScrollAnchor = SectionLookup.parseSectionType(
                    savedInstanceState.getString("details_anchor_type"));
            pendingScrollOffset = savedInstanceState.getInt("details_anchor_offset");
        }

        viewModel = new ViewModelProvider(this).get(DetailsViewModel.class);

        // Observe section-list changes.
        viewModel.getItemLiveData().observe(this, item -> {
            onSectionsLoaded(item);
        });

        // Observe loading
        viewModel.getIsLoadingLiveData().observe(this, this::updateFavoriteVisibility);

        // Observe messages
        viewModel.getWatchLiveData().observe(this, this::showMessage);

        // The vote button's click only calls viewModel.stopLoading, through onVoteClick.
        findViewById(R.id.btn_vote).setOnClickListener(v -> onVoteClick(v));


        // Load data
        viewModel.load(videoType, videoId);
    }

    /** Observer for DetailsViewModel.getItemLiveData(). */
    private void onSectionsLoaded(List<SectionItem> sections) {
        // Hides pb_loading before submitting sections; bindContent then returns at once on every
        // call after the first one that has an item.
        findViewById(R.id.pb_loading).setVisibility(View.GONE);
        applySections(sections);
        bindContent();
    }

    /** Observer for DetailsViewModel.getIsLoadingLiveData(). */
    private void updateFavoriteVisibility(Boolean isLoading) {
        // Example: loading with no item shows progress_loading and hides pb_loading; not loading
        // with no item shows pb_loading only; once an item exists, both are hidden.
        boolean loadingNow = Boolean.TRUE.equals(isLoading)
                && viewModel.getItem() == null;
        findViewById(R.id.progress_loading)
                .setVisibility(loadingNow ? View.VISIBLE : View.GONE);
        findViewById(R.id.pb_loading)
                .setVisibility(loadingNow || viewModel.getItem() != null
                        ? View.GONE : View.VISIBLE);
    }

    /** Observer for DetailsViewModel.getWatchLiveData(). */
    private void showMessage(ConsumableValue message) {
        // The consumed value is cast to a string resource id; a null result shows no toast.
        Integer resId = (Integer) message.take();
        if (resId != null) {
            new ToastHelper(this).showError(getString(resId));
        }
    }

    /** Lets content draw behind a transparent status bar when the layout asks for it. */
    private void setupTransparentStatusBar() {
        // FlagUtils decides from the full_screen resource, the column mode and the SDK level
        // whether to go edge to edge; otherwise the window keeps its default status bar.
        if (!FlagUtils.isEnabledAtApi(
                getResources().getBoolean(R.bool.full_screen), isTablet, Build.VERSION.SDK_INT)) {
            return;
        }
        Window window = getWindow();
        // A translucent-status flag would override setStatusBarColor, so it is cleared before the
        // colour is set to transparent.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.setStatusBarColor(android.graphics.Color.TRANSPARENT);

        // Lay content out behind the status bar.
        View decorView = window.getDecorView();
        decorView.setSystemUiVisibility(decorView.getSystemUiVisibility()
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);

        // The scrim tracks detail_rv_secondary, which only the two-column layout has; on the
        // single list the method stops here with the window flags already applied.
        View statusBarScrim = findViewById(R.id.status_bar_scrim);
        View primaryList = findViewById(R.id.detail_rv_secondary);
        if (statusBarScrim == null || primaryList == null) return;

        // Tinted backdrop behind the status bar.
        statusBarScrim.setBackgroundColor(ColorUtils.setAlphaComponent(
                ContextCompat.getColor(this, R.color.surface),
                217  // 85%
        ));
        statusBarScrim.setVisibility(View.VISIBLE);

        // Read once; the layout listener below reuses this height on every pass.
        int statusBarHeight = getStatusBarHeight();

        // Keep the scrim as wide as the list, at status-bar height.
        primaryList.addOnLayoutChangeListener((v, left, top, right, bottom,
                                               oldLeft, oldTop, oldRight, oldBottom) ->
                syncOverlayWidth(statusBarScrim, statusBarHeight,
                        v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom));
    }

    /** Height of the system status bar in pixels. */
    private int getStatusBarHeight() {
        // Looks up the platform dimension by name; if it is missing the id is 0 and the height
        // used is 0, which leaves header padding and scrim height at zero.
        int id = getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? getResources().getDimensionPixelSize(id) : 0;
    }

    /** Sizes the status-bar scrim to the content column's width, in lockstep with it. */
    private static void syncOverlayWidth(View overlay, int extraHeight, View source,
                                         int left, int top, int right, int bottom,
                                         int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Example: the list lays out with left 0 and right 720, so the scrim becomes 720 wide and
        // one status bar tall. The post is skipped when both sizes already match, and the layout
        // params are applied on a later message instead of inside the layout callback.
        ViewGroup.LayoutParams lp = overlay.getLayoutParams();
        int width = right - left;
        int height = extraHeight;
        if (lp.width == width && lp.height == height) return;
        lp.width = width;
        lp.height = height;
        overlay.post(() -> applyLayoutParams(overlay, lp));
    }

    /**
     * Reapplies the already-mutated params so the view requests a new layout.
     */
    private static void applyLayoutParams(View view, ViewGroup.LayoutParams lp) {
        view.setLayoutParams(lp);
    }

    /**
     * The header is pinned above the list; its top padding equals the status bar height, and
     * updateHeaderAlpha(0) starts it with a transparent background and a hidden title.
     */
    private void setupHeader() {
        Entitlements dataSaver = AppContainer.getInstance().getEntitlements();
        headerView = findViewById(R.id.header);
        titleView = findViewById(R.id.header_title);

        // The header sits behind the status bar, so push its content below
        // the bar. updateHeaderAlpha later paints the header with the fading
        // surface colour.
        headerView.setPadding(
                headerView.getPaddingLeft(), getStatusBarHeight(),
                headerView.getPaddingRight(), 0);

        findViewById(R.id.header_back_button).setOnClickListener(this::onBackClick);

        View shareIcon = findViewById(R.id.header_share_icon);
        // Share is shown only when the app setting and the SHARE entitlement both allow it;
        // showShareSheet applies the same rule to its share row.
        shareIcon.setVisibility(appSettings.isShareVisible() && dataSaver.isEnabled(Entitlements.Feature.SHARE) ? View.VISIBLE : View.GONE);
        shareIcon.setOnClickListener(this::onShareClick);

        View castAssistIcon = findViewById(R.id.header_cast_assist_icon);
        castAssistIcon.setVisibility(dataSaver.isEnabled(Entitlements.Feature.CAST_TIPS) ? View.VISIBLE : View.GONE);
        castAssistIcon.setOnClickListener(this::openCastTips);

        View menuButton = findViewById(R.id.header_menu_icon);
        // The overflow icon opens the bottom sheet menu, not the share dialog directly.
        menuButton.setOnClickListener(this::showShareSheet);

        updateHeaderAlpha(0);
    }

    /**
     * Both adapters are built over the same row list from RowFactory, so either column can render
     * any section type.
     */
    private void setupRecyclerViews() {
        primaryRecyclerView = findViewById(R.id.detail_rv_primary);
        secondaryRecyclerView = findViewById(R.id.detail_rv_secondary);

        // Create rows from factory
        RowContext context = new RowContext(
                this,
                com.bumptech.glide.Glide.with(this),
                this
        );

        List rows = RowFactory.createRows(context);

        primaryAdapter = createAdapter(primaryRecyclerView, rows);

        // On phone, primary is the single scrolling list; on tablet it is the
        // fixed-width left column and the secondary list holds the right column.
        RecyclerView scrolledList;
        // Two-column layout: the right list scrolls under the header, while the left column gets a
        // top margin that follows the header height.
        if (secondaryRecyclerView != null) {
            secondaryAdapter = createAdapter(secondaryRecyclerView, rows);
            // The left column starts below the header on tablet.
            syncHeaderMargin(primaryRecyclerView);
            scrolledList = secondaryRecyclerView;
        } else {
            applyHorizontalPadding(primaryRecyclerView);
            scrolledList = primaryRecyclerView;
        }

        // Fade the pinned header as the scrolling list moves up under it.
        scrolledList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                updateHeaderAlpha(recyclerView.computeVerticalScrollOffset());
            }
        });

        // Once the user starts dragging, drop any pending restore anchor.
        RecyclerView.OnScrollListener clearAnchorOnScroll = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    pendingScrollAnchor = null;
                }
            }
        };
        primaryRecyclerView.addOnScrollListener(clearAnchorOnScroll);
        if (secondaryRecyclerView != null) {
            secondaryRecyclerView.addOnScrollListener(clearAnchorOnScroll);
        }
    }

    /** Attaches a new RowAdapter over {@code rows} to {@code rv}. */
    private RowAdapter createAdapter(RecyclerView rv, List rows) {
        // Each call makes a new adapter and layout manager for one list; the list's own state
        // saving is turned off because scroll position is restored through the section anchor
        // instead.
        RowAdapter adapter = new RowAdapter(rows);
        rv.setLayoutManager(new LinearLayoutManager(this));
        rv.setAdapter(adapter);
        rv.setSaveEnabled(false);
        ((SimpleItemAnimator) rv.getItemAnimator()).setSupportsChangeAnimations(false);
        InsetPadding.applyWindowInsets(rv);
        return adapter;
    }

    /** Fades the header with the scroll position and updates the status-bar icons. */
    private void updateHeaderAlpha(int scrollY) {
        // Example: an initial height of 300 and a current header height of 100 give a range of
        // 200; scrollY 50 gives alpha 0.25 and a background alpha of 64, and scrollY 250 clamps to
        // 1. A range of zero or less keeps the header fully transparent.
        int headerHeight = getResources().getDimensionPixelSize(R.dimen.header_initial_height);
        int scrollRange = headerHeight - headerView.getHeight();

        float alpha = scrollRange <= 0 ? 0
                : Math.max(0, Math.min(1, (float) scrollY / scrollRange));

        int bg = ColorUtils.setAlphaComponent(
                ContextCompat.getColor(this, R.color.surface),
                Math.round(255 * alpha)
        );
        headerView.setBackgroundColor(bg);
        // The title is either hidden or fully shown, and it appears only once the background is
        // fully opaque.
        titleView.setAlpha(alpha >= 1 ? 1 : 0);

        // Light or dark status bar icons are chosen by FlagUtils from the layout mode, the fade
        // level and the SDK level.
        boolean full = getResources().getBoolean(R.bool.full_screen);
        WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView())
                .setAppearanceLightStatusBars(FlagUtils.isEnabledOrScaled(full, isTablet, alpha, Build.VERSION.SDK_INT));
    }

    /**
     * Offset the primary (left) column below the header on the tablet layout.
     * Reacts to header height changes.
     */
    private void syncHeaderMargin(RecyclerView primaryList) {
        // Each header layout pass resends its height to the left column's top margin through
        // syncTopMargin.
        headerView.addOnLayoutChangeListener((v, left, top, right, bottom,
                                              oldLeft, oldTop, oldRight, oldBottom) ->
                syncTopMargin(primaryList, v, left, top, right, bottom,
                        oldLeft, oldTop, oldRight, oldBottom));
    }

    private static void syncTopMargin(RecyclerView list, View source,
                                      int left, int top, int right, int bottom,
                                      int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Example: a header laid out from top 0 to bottom 180 gives the list a top margin of 180;
        // if the margin is already 180, nothing is posted.
        int height = bottom - top;
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) list.getLayoutParams();
        if (lp.topMargin == height) return;

        lp.topMargin = height;
        list.post(() -> applyMarginParams(list, lp));
    }

    private static void applyMarginParams(RecyclerView list, ViewGroup.MarginLayoutParams lp) {
        list.setLayoutParams(lp);
    }

    /** Part of the list hidden under the header; the tablet's left column has none. */
    private int getScrollTopInset(RecyclerView list) {
        // The tablet's left column sits below the header because of its margin, so nothing is
        // covered; every other list is covered by the full header height.
        return isTablet && list == primaryRecyclerView ? 0 : headerView.getHeight();
    }

    /** Submits the given sections to the lists. */
    private void applySections(List<SectionItem> sections) {
        // Each submission gets tryRestoreAnchor as its callback, so a restore is tried after each
        // column receives content.
        if (secondaryAdapter == null) {
            // Single list holds every section.
            primaryAdapter.submitFiltered(sections, this::tryRestoreAnchor);
        } else {
            // Split the section list into the two columns.
            RowPartitioner.Partition split = RowPartitioner.partition(sections);
            // The partition's primary part goes to the right, scrolling column, and its secondary
            // part goes to the left column.
            secondaryAdapter.submitFiltered(split.primary, this::tryRestoreAnchor);
            primaryAdapter.submitFiltered(split.secondary, this::tryRestoreAnchor);
        }
    }

    /** Adds side padding to the single list when the screen width calls for it. */
    private void applyHorizontalPadding(RecyclerView list) {
        // ViewMargins computes the extra side space from the screen width; a zero or negative
        // result leaves the list's padding unchanged. Relative padding keeps start and end correct
        // in RTL.
        int strictEnd = getResources().getDimensionPixelSize(R.dimen.details_rating_margin_strict);
        int extra = ViewMargins.computeSideMargin(
                getResources().getDisplayMetrics().widthPixels, strictEnd);
        if (extra > 0) {
            list.setPaddingRelative(
                    extra, list.getPaddingTop(), extra, list.getPaddingBottom());
        }
    }

    /** Applies the loaded item to the header, playback and pending actions, once. */
    private void bindContent() {
        // A null item means data has not arrived yet; a later section update calls this again.
        ItemDetails item = viewModel.getItem();
        if (item == null || titleApplied) return;
        titleApplied = true;

        titleView.setText(item.title);
        playbackTracker.setSource(LinksNavigator.toPlaybackSource(item));
        // Lets PlaybackGate evaluate access for the loaded item up front.
        actionBarController.checkAccess(item);

        if (shouldResumePlayback) {
            shouldResumePlayback = false;
            playbackTracker.resume(videoId, item.isTvSeries(), item.title);
        }

        // An action carried by the launching intent runs once, then any actions offered while the
        // item was missing are replayed; both go through handleAction, which now sees a loaded
        // item.
        pendingActionHandler.handleOnce(
                getIntent().getStringExtra("return_action"),
                this::handleAction
        );
        pendingActionHandler.consumeOffered(this::handleAction);
    }

    /**
     * LoginLauncher's listener: the destination's action is sent through syncSectionAction, so it
     * runs now or waits for the item.
     */
    private void onSeasonSelected(Destination destination) {
        syncSectionAction(destination.action);
    }

    /**
     * Opens the given season and episode of the item through the links navigator.
     */
    private void updateWatchProgress(ItemDetails item, long seasonId, long episodeId) {
        playbackTracker.openSeason(videoId, item, seasonId, episodeId);
    }

    /**
     * PlansLauncher's listener, with the same routing as onSeasonSelected.
     */
    private void onEpisodeSelected(Destination destination) {
        syncSectionAction(destination.action);
    }

    /** Runs the action once the item is loaded, else keeps it for later. */
    private void syncSectionAction(String action) {
        // When the item is loaded, the action is queued with runWhenReady; otherwise it goes into
        // the pending store, which bindContent drains.
        if (viewModel != null && viewModel.getItem() != null) {
            viewModel.runWhenReady(() -> onNamedAction(action));
        } else {
            pendingActionHandler.offer(action);
        }
    }

    /**
     * The season comes from the controller's selected seasons when present, otherwise from the
     * play state's season; if neither matches a season of the item, nothing opens. The starting
     * episode always comes from the play state.
     */
    private void openEpisodes() {
        ItemDetails item = viewModel.getItem();
        if (item == null || item.seasons.isEmpty()) return;

        PlayState startingState = viewModel.getController().playState;
        SeasonRef season = LinksNavigator.findSeason(item,
                viewModel.getController().seasons == null
                        ? startingState.seasonId
                        : viewModel.getController().seasons.seasonId);
        if (season == null) return;

        EpisodesArgs args = new EpisodesArgs(
                videoId,
                item.title,
                LinksNavigator.toPlaybackSource(item),
                season.id,
                startingState.episodeId,
                EpisodesArgs.EpisodesMode.BROWSE);
        EpisodesActivity.start(this, args);
    }

    /** Hands the action to the view model to run when it is ready. */
    private void runWhenReady(Runnable action) {
        viewModel.runWhenReady(action);
    }

    /**
     * Wraps an action so it is handed to viewModel.runWhenReady when invoked, instead of running
     * straight away, as used for retries after login or plans.
     */
    private Runnable deferUntilReady(Runnable action) {
        return () -> runWhenReady(action);
    }

    /** Opens the plans screen, then retries play or download. */
    private void showPlans(boolean forDownload) {
        // The destination carries "download" or "play" so the right flow can be resumed, and the
        // matching click handler is retried through runWhenReady.
        downloadActionHandler.launch(
                getDestination().withAction(forDownload ? "download" : "play"),
                deferUntilReady(forDownload ? this::onDownloadClick : this::onPlayClick));
    }

    /** Runs onAllowed when access is granted, else asks for login or a subscription. */
    private void checkAccess(AccessChecker.AccessResult access, boolean forDownload,
                             Runnable retry, Runnable onAllowed) {
        // NEED_LOGIN launches login and retries afterwards; SUBSCRIPTION_EXPIRED clears the stored
        // subscription columns and only shows a toast, with no retry; any other result asks
        // PlaybackGate for access in the play or download flow.
        switch (access) {
            case ALLOWED:
                onAllowed.run();
                break;
            case NEED_LOGIN:
                new ToastHelper(this).showError(getString(R.string.login_required));
                loginActionHandler.launch(
                        getDestination().withAction(forDownload ? "download" : "play"),
                        deferUntilReady(retry));
                break;
            case SUBSCRIPTION_EXPIRED:
                AppContainer.getInstance().getAuthStore().clearSubscriptionColumns();
                new ToastHelper(this).showError(getString(R.string.subscription_expired));
                break;
            default:
                actionBarController.requestAccess(forDownload);
                break;
        }
    }

    /** Opens the links list, gated by access. */
    private void openLinks() {
        // Free items skip straight to onPlayClick; for others a strict access check runs, and if
        // it passes startDownload is called with openLinks as the retry.
        ItemDetails item = viewModel.getItem();
        if (item == null) return;
        if (AccessChecker.isFree(item.countryCode)) {
            onPlayClick();
            return;
        }
        checkAccess(accessPolicy.checkAccessStrict(item.countryCode, item.isAdult), false,
                () -> openLinks(),
                () -> startDownload(item));
    }

    /**
     * Hands the loaded item to playbackTracker.openPlay; onDownloadClick uses this for items that
     * are not series.
     */
    private void addToWatchlist() {
        ItemDetails item = viewModel.getItem();
        if (item != null) {
            playbackTracker.openPlay(videoId, item);
        }
    }

    /**
     * Opens the folder picker even before the item has loaded, using an empty title in that case;
     * the picker's result comes back in onFavoriteResult.
     */
    private void toggleFavorite() {
        // Item may not be loaded yet; the title is best-effort only.
        ItemDetails item = viewModel.getItem();
        String title = item != null && item.title != null ? item.title : "";
        FavoriteFolderPicker.show(this, videoId, title,
                DetailsActivity.this::onFavoriteResult);
    }

    /**
     * Runs only with a non-null action and a loaded item. Any string outside the listed cases does
     * nothing.
     */
    private void handleAction(String action) {
        if (action == null || viewModel == null || viewModel.getItem() == null) {
            return;
        }

        switch (action) {
            case "play":
                onPlayClick();
                break;
            case "open_links":
                openLinks();
                break;
            case "favorite":
                // A replayed favorite action skips the picker when the item is already marked as
                // favorite.
                if (!viewModel.getController().isFavorite) toggleFavorite();
                break;
            case "download":
                onDownloadClick();
                break;
            case "comment":
                setCommentsExpanded(true);
                break;
        }
    }

    // True when the saved anchor's row was found and scrolled to.
    private boolean restoreScrollPosition(RecyclerView rv, RowAdapter adapter) {
        // A negative index means the anchor section is not in this adapter's current list.
        // Example: a saved offset of 20 with a 150-pixel header places the row 170 pixels down.
        int pos = adapter == null ? -1 : SectionLookup.indexOfSection(adapter.getCurrentList(), pendingScrollAnchor);
        if (pos < 0) return false;
        LinearLayoutManager layoutManager = (LinearLayoutManager) rv.getLayoutManager();
        layoutManager.scrollToPositionWithOffset(pos, pendingScrollOffset + getScrollTopInset(rv));
        return true;
    }

    /**
     * Tries the left or only list first, then the right column, and clears the anchor only after a
     * successful scroll; otherwise it is kept for the next submission.
     */
    private void tryRestoreAnchor() {
        if (pendingScrollAnchor == null) return;

        // Defer until the header is laid out so its inset places the row
        // where it sat before.
        if (!ViewCompat.isLaidOut(headerView)) {
            // Several submissions can arrive before the header's first layout; the flag ensures
            // that only one pre-draw listener is waiting at a time.
            if (!anchorListenerPending) {
                anchorListenerPending = true;
                OneShotPreDrawListener.add(headerView, this::onAnchorRetry);
            }
            return;
        }

        boolean restored = restoreScrollPosition(primaryRecyclerView, primaryAdapter)
                || (secondaryRecyclerView != null
                && restoreScrollPosition(secondaryRecyclerView, secondaryAdapter));
        if (restored) pendingScrollAnchor = null;
    }

    /**
     * On a tablet whose left column is unscrolled, the right column's position is saved; otherwise
     * the left or only list is used.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save the first row not hidden under the header and how far its top
        // sits below the header; without one, keep the pending anchor.
        RecyclerView list = secondaryRecyclerView != null
                && primaryRecyclerView.computeVerticalScrollOffset() == 0
                ? secondaryRecyclerView : primaryRecyclerView;
        LinearLayoutManager lm = (LinearLayoutManager) list.getLayoutManager();
        RowAdapter adapter = (RowAdapter) list.getAdapter();
        int inset = list.getPaddingTop() + getScrollTopInset(list);
        int pos = lm == null ? RecyclerView.NO_POSITION : lm.findFirstVisibleItemPosition();
        View firstVisibleRow = pos == RecyclerView.NO_POSITION ? null : lm.findViewByPosition(pos);
        // Skips rows that are fully hidden: with an inset of 150, a row ending at 140 is skipped,
        // and the next row, with its top at 140, saves an offset of -10.
        while (firstVisibleRow != null && firstVisibleRow.getBottom() <= inset) {
            firstVisibleRow = lm.findViewByPosition(++pos);
        }
        // The bounds check guards the section lookup; without a visible row, for example before
        // content arrives, the still-pending anchor is written again so it is not lost.
        if (firstVisibleRow != null && adapter != null && pos < adapter.getItemCount()) {
            outState.putString("details_anchor_type", ((SectionItem) adapter.getCurrentList().get(pos)).type.name());
            outState.putInt("details_anchor_offset", firstVisibleRow.getTop() - inset);
        } else if (pendingScrollAnchor != null) {
            outState.putString("details_anchor_type", pendingScrollAnchor.name());
            outState.putInt("details_anchor_offset", pendingScrollOffset);
        }
    }

    /**
     * Resets view model state first, then dispatches playback using the controller's current play
     * state.
     */
    private void startPlayback(ItemDetails item) {
        viewModel.clearState();
        playbackTracker.dispatchAction(videoId, item,
                viewModel.getController().playState);
    }

    /**
     * Shows the reports snackbar anchored to the primary list; ReportDialog gets it as its
     * callback.
     */
    private void openReportsOrComments() {
        DetailsDialogs.showReportsSnackbar(this, primaryRecyclerView);
    }

    /**
     * It can run as a login callback after the screen has started closing, so a finishing or
     * destroyed activity shows no dialog.
     */
    private void showReportDialog() {
        ItemDetails item = viewModel.getItem();
        if (item == null || isFinishing() || isDestroyed()) {
            return;
        }
        ReportDialog dialog = new ReportDialog(this, videoId, videoType,
                this::openReportsOrComments);
        String itemType = item.title != null ? item.title : "";
        dialog.show(itemType, item.isTvSeries());
    }

    /**
     * Opens GalleryActivity on the page's gallery at the given position; with no page or an empty
     * gallery, nothing happens.
     */
    @Override
    public void onRatingSelected(int position) {
        DetailsPage page = viewModel.getProgress();
        if (page != null && !page.gallery.isEmpty()) {
            Intent intent = GalleryActivity.newIntent(this, page.gallery, position);
            startActivity(intent);
        }        // View screenshots
    }

    /**
     * Runs only after setFavorite's login step, and passes the vote straight to setFavoriteFlag.
     */
    private void submitVote(boolean isUpvote) {
        viewModel.setFavoriteFlag(isUpvote);
    }

    /**
     * Like startPlayback, it clears view model state first, but it opens through openByAction.
     */
    private void startDownload(ItemDetails details) {
        viewModel.clearState();
        playbackTracker.openByAction(videoId, details,
                viewModel.getController().playState);
    }

    /**
     * Records whether the item was added, then lets FolderResults show the outcome with
     * toggleFavorite as its callback.
     */
    private void onFavoriteResult(DownloadStatus result) {
        viewModel.setWatchedFlag(result.isAdded());
        FolderResults.showResult(this, result, DetailsActivity.this::toggleFavorite);
    }

    private void openCastTips(View v){
        DetailsDialogs.showCastTips(this);
    }

    private void onBackClick(View view) {
        onBackPressed();
    }

    /**
     * The header back button also comes here, so both paths share the "from" rule and the fade
     * transition.
     */
    @Override
    public void onBackPressed() {
        // Opened from elsewhere: go to the main screen instead.
        if (fromSource != null) {
            Navigator.openMainScreen(this);
        } else {
            super.onBackPressed();
            this.overridePendingTransition(R.anim.fade_in , R.anim.fade_out);

        }
    }

    private void onShareClick(View view) {
        onShareClick();
    }

    /** The actions row's share button and the header share icon show the same share dialog. */
    @Override
    public void onShareClick() {
        // Nothing happens before the item loads, because the dialog needs the item.
        ItemDetails item = viewModel.getItem();
        if (item != null) {
            DetailsDialogs.showShareDialog(this, item);
        }
    }

    /**
     * The sheet needs the item title and the share dialog needs the item, so it does not open
     * before loading finishes.
     */
    private void showShareSheet(View view) {
        ItemDetails item = viewModel.getItem();
        if (item == null) {
            return;
        }

        BottomSheetDialogBuilder builder = BottomSheetDialogBuilder.create(this, item.title != null ? item.title : "");
        View sheet = builder.inflateCustom(R.layout.details_menu);

        // The menu_download view is used as the share row, and it is shown under the same setting
        // and entitlement rule as the header icon.
        View shareItem = sheet.findViewById(R.id.menu_download);
        shareItem.setVisibility(appSettings.isShareVisible() && AppContainer.getInstance().getEntitlements().isEnabled(Entitlements.Feature.SHARE) ? View.VISIBLE : View.GONE);
        shareItem.setOnClickListener(v -> onShareItemClick(builder, item, v));

        View reportItem = sheet.findViewById(R.id.menu_report);
        reportItem.setOnClickListener(v -> onReportItemClick(builder, v));

        builder.show();
    }

    private void onShareItemClick(BottomSheetDialogBuilder builder, ItemDetails item, View v) {
        builder.dismiss();
        DetailsDialogs.showShareDialog(this, item);
    }

    private void onReportItemClick(BottomSheetDialogBuilder builder, View v) {
        builder.dismiss();
        // Report goes through onReportClick, which checks the REPORTS entitlement and login
        // first.
        onReportClick();
    }

    // Callbacks from the rows

    @Override
    public void onPlayClick() {
        // Both branches run the strict access check with onPlayClick as the retry and
        // startPlayback as the allowed action.
        ItemDetails item = viewModel.getItem();
        if (item == null) {
            return;
        }

        // Free titles take the direct play path, which opens a series at its season.
        if (AccessChecker.isFree(item.countryCode)) {
            checkAccess(accessPolicy.checkAccessStrict(item.countryCode, item.isAdult), false,
                    this::onPlayClick,
                    () -> startPlayback(item));
            return;
        }

        checkAccess(accessPolicy.checkAccessStrict(item.countryCode, item.isAdult), false,
                this::onPlayClick,  // retry
                () -> startPlayback(item));
    }

    /**
     * Requires a loaded item and the DOWNLOADS entitlement, and uses the non-strict access check.
     * Series open the episode browser; other items go to addToWatchlist. forDownload is true, so
     * login carries the "download" action and PlaybackGate gets the download flow.
     */
    public void onDownloadClick() {
        ItemDetails item = viewModel.getItem();
        if (item == null || !AppContainer.getInstance().getEntitlements().isEnabled(Entitlements.Feature.DOWNLOADS)) {
            return;
        }

        AccessChecker.AccessResult access = accessPolicy.checkAccess(item.countryCode, item.isAdult);
        Runnable retry = this::onDownloadClick;

        Runnable action;
        if (item.isTvSeries()) {
            // Series: open the episode browser.
            action = this::openEpisodes;
        } else {
            action = this::addToWatchlist;
        }

        checkAccess(access, true, retry, action);
    }

    @Override
    public void onCastMemberClick(ItemDetails.CastMember member) {
        PersonNavigator.open(this, member);
    }

    /**
     * The catalog type falls back to "movie" when the item has not loaded.
     */
    @Override
    public void onGenreClick(Genre genre) {
        ItemDetails item = viewModel.getItem();
        int origin;
        try {
            origin = Integer.parseInt(genre.getGenreId());
        } catch (NumberFormatException | NullPointerException e) {
            return; // genre without a valid genre_id has nothing to browse
        }
        Navigator.openTitleCatalog(this, origin, genre.getName(),
                (item != null && item.isTvSeries()) ? "series" : "movie");
    }

    /**
     * Gated by the REPORTS entitlement; login comes first, and the destination carries no action,
     * so only the callback reopens the report dialog.
     */
    @Override
    public void onReportClick() {
        if (!AppContainer.getInstance().getEntitlements().isEnabled(Entitlements.Feature.REPORTS)) return;
        loginActionHandler.launch(
                getDestination(),
                DetailsActivity.this::showReportDialog
        );
    }

    /**
     * Opens the trailer's thumbnail URL in a web view, and only when an item with a trailer is
     * loaded.
     */
    @Override
    public void onTrailerClick() {
        ItemDetails item = viewModel.getItem();
        if (item != null && item.trailer != null) {
            Navigator.openWebView(this, item.trailer.thumbnail);
        }
    }

    /**
     * Posting needs both the expanded request and the COMMENT_POST entitlement. A sheet that is
     * already showing is only focused, and only when posting is allowed. A missing page shows a
     * count of 0.
     */
    @Override
    public void setCommentsExpanded(boolean isExpanded) {
        boolean postEnabled = isExpanded &&
                AppContainer.getInstance().getEntitlements().isEnabled(Entitlements.Feature.COMMENT_POST);
        if (commentsSheet != null && commentsSheet.isShowing()) {
            if (postEnabled) commentsSheet.focusComposer();
            return;
        }
        ItemDetails item = viewModel.getItem();
        DetailsPage progress = viewModel.getProgress();
        commentsSheet = new CommentsSheet(this, videoId,
                new CommentsSheet.Listener() {
                    @Override
                    public void onRefresh() {
                        viewModel.refresh();
                    }

                    @Override
                    public void onLoginRequired(Runnable onLoggedIn) {
                        // A login started from the sheet carries the "comment" action, so
                        // handleAction can reopen the comments after returning.
                        loginActionHandler.launch(getDestination().withAction("comment"), onLoggedIn);
                    }
                });
        String title = item != null && item.title != null ? item.title : "";
        commentsSheet.show(title,
                progress != null ? progress.commentsCount : 0, postEnabled);
    }

    /**
     * Every TvMiniBarHost method below delegates to TvMiniBarDefaults for this activity.
     */
    @Override
    public int getBottomSpacing() {
        return TvMiniBarDefaults.defaultBottomSpacing(this);
    }

    @Override
    public int getStartInset() {
        return TvMiniBarDefaults.defaultStartInset(this);
    }

    @Override
    public boolean isPanelVisible() {
        return TvMiniBarDefaults.defaultPanelVisible(this);
    }

    @Override
    public View getAnchorView() {
        return TvMiniBarDefaults.defaultAnchorView(this);
    }

    @Override
    public FrameLayout getContainer() {
        return TvMiniBarDefaults.defaultContainer(this);
    }

    /**
     * Built from the current type and id; callers add an action with withAction when the flow must
     * resume something.
     */
    @Override
    public Destination getDestination() {
        return Destination.createDetails(videoType, videoId, null);
    }

    /**
     * Requires a loaded item and a selected season. The season id is captured at click time, and a
     * retry after login re-enters this method for the same episode.
     */
    @Override
    public void onEpisodeClick(EpisodeDto episode) {
        ItemDetails details = viewModel.getItem();
        if (details == null || viewModel.getController().seasons == null) return;

        long seasonId = viewModel.getController().seasons.seasonId;

        checkAccess(accessPolicy.checkAccessStrict(details.countryCode, details.isAdult), false,
                () -> onEpisodeAction(episode),
                () -> onEpisodeUpdate(details, seasonId, episode));
    }

    /**
     * Voting always goes through the login launcher, with "vote" as the destination action.
     */
    @Override
    public void setFavorite(boolean isUpvote) {
        loginActionHandler.launch(
                getDestination().withAction("vote"),
                () -> submitVote(isUpvote)
        );
    }

    /**
     * Asks PlaybackGate for access in the play flow, not the download flow.
     */
    @Override
    public void onSubscriptionRequired() {
        actionBarController.requestAccess(false);
    }

    /**
     * PosterSources picks the images to show for the tapped kind; a null selection opens nothing.
     */
    @Override
    public void onPosterClick(ImageKind kind, android.view.View sourceView) {
        ItemDetails item = viewModel.getItem();
        if (item == null) return; // Nothing loaded yet.
        String posterUrl = item.poster;
        String backdropUrl = item.backdropUrl;
        boolean placeholder = PosterSources.isPlaceholder(backdropUrl);
        PosterSources.SourceSelection sources =
                PosterSources.buildSources(posterUrl, backdropUrl, kind, placeholder);
        if (sources == null) {
            // No image source for this kind.
            return;
        }

        android.content.Intent intent = GalleryActivity.newTransitionIntent(
                this, sources, sourceView.getWidth(), sourceView.getHeight());

        String transitionName = ViewCompat.getTransitionName(sourceView);

        // A shared-element transition is used only when the view has a transition name, and any
        // RuntimeException from building it falls back to a plain start.
        try {
            Bundle opts = null;
            if (transitionName != null) {
                opts = ActivityOptionsCompat
                        .makeSceneTransitionAnimation(this, sourceView, transitionName)
                        .toBundle();
            }
            startActivity(intent, opts);
        } catch (RuntimeException e) {
            startActivity(intent);
        }
    }

    /**
     * Passes the given id on to selectSeason unchanged.
     */
    @Override
    public void onItemSelected(long episodeId) {
        viewModel.selectSeason(episodeId);
    }

    /**
     * A logged-in user goes straight to the picker; otherwise login runs first and then the
     * "favorite" action, which skips the picker if the item is already marked.
     */
    @Override
    public void onWatchlistClick() {
        if (LoginLauncher.isLoggedIn()) {
            toggleFavorite();
        } else {
            loginActionHandler.launch(
                    getDestination().withAction("favorite"),
                    () -> onFavoriteAction()
            );
        }
    }

    @Override
    public void onShowAllEpisodesClick() {
        openEpisodes();
    }

    /**
     * The vote button's only effect is to stop loading in the view model.
     */
    private void onVoteClick(View view) {
        viewModel.stopLoading();
    }

    private void onEpisodeAction(EpisodeDto it) {
        onEpisodeClick(it);
    }

    private void onEpisodeUpdate(ItemDetails item, long season, EpisodeDto it) {
        updateWatchProgress(item, season, it.id);
    }

    private void onFavoriteAction() {
        handleAction("favorite");
    }

    private void onNamedAction(String action) {
        handleAction(action);
    }

    /**
     * The flag is reset before retrying, so if the header is still not laid out a fresh listener
     * can be registered.
     */
    private void onAnchorRetry() {
        anchorListenerPending = false;
        tryRestoreAnchor();
    }

    /**
     * Opens another details screen for the selected poster's type and id.
     */
    @Override
    public void onMediaSelected(PosterItem item) {
        Navigator.openDetails(this, item.type, item.id);
    }

    /**
     * playbackTracker stays null when onCreate finished early, so it is checked before pending
     * work is cancelled.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        LinksNavigator tracker = playbackTracker;
        if (tracker != null) {
            tracker.cancelPending();
        }
    }

    /**
     * Attached after onCreate has built the views, with this activity as both the context and the
     * TvMiniBarHost.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        TvMiniBar.attach(this, this);
    }

    /**
     * View model state is cleared on every resume, including a return from playback or another
     * screen.
     */
    @Override
    protected void onResume() {
        super.onResume();
        viewModel.clearState();
    }
}
