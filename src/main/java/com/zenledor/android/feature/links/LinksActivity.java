/*
 * Shows the resolved links for one media item and redraws itself from the LinksViewModel's
 * LiveData. onCreate reads a required MediaItem and optional TitleInfo from the intent, then
 * builds the view model with a LocalPlaybackSource. It wires a LinksNavigator for episode moves, a
 * SpeedTestSheet footer and a SpeedTestLauncher. Each state emission drives the loading indicator,
 * episode navigation, filter chips, empty-state panel and the new-links toast. Track lists feed
 * the LinkAdapter grid, and summaries feed the sheet and the list's bottom padding. Filter chips
 * open MultiSelectDialog, whose chosen keys LinkFilters turns into a new filter for the view
 * model. Link, download and external-player actions go through LinkActionsHandler, DownloadSheet
 * and activity-result launchers.
 */
package com.zenledor.android.feature.links;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.DrawableRes;
import androidx.annotation.StringRes;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.GridLayoutManager;

import app.ui.binding.SearchResultsBinding;
import com.zenledor.android.R;
import com.zenledor.android.data.local.LinkCache;
import com.zenledor.android.data.local.WatchHistory;
import com.zenledor.android.feature.external.ExternalAppActivity;
import com.zenledor.android.feature.external.ExternalAppActivity.ExternalAppResult;
import com.zenledor.android.feature.links.LinkFilters.FilterType;
import com.zenledor.android.feature.links.LinksViewModel.StatusEvent;
import com.zenledor.android.feature.links.LinksViewState.LoadState;
import com.zenledor.android.feature.series.EpisodesActivity;
import com.zenledor.android.feature.series.EpisodesArgs;
import com.zenledor.android.feature.speedtest.SpeedTestDialogs;
import com.zenledor.android.feature.speedtest.SpeedTestSheet;
import com.zenledor.android.feature.speedtest.SpeedTestSummary;
import com.zenledor.android.models.links.EpisodeDto;
import com.google.android.material.chip.Chip;

import container.AppContainer;
import app.details2.DetailsDialogs;
import download.DownloadRequest;
import app.download.DownloadSheet;
import entitlements.Entitlements.Feature;
import app.links.LinkItem;
import app.links.LocalPlaybackSource;
import app.links.MediaItem;
import app.links.PlaybackLauncher;
import app.links.PlaybackOption;
import app.links.SelectionHolder;
import app.links.SpeedTestLauncher;
import app.links.StreamItem;
import app.model.parcel.TitleInfo;
import app.deeplink.Navigator;
import app.links.PlayerApp;
import app.playback.SeekTarget;
import app.ui2.BaseActivity;
import app.ui2.ConsumableValue;
import app.ui2.TextDrawables;
import app.util.TextFormatter;

import java.util.List;
import java.util.Set;

/**
 * Results screen: filter bar, episode nav, link grid, speed test/cast tips,
 * download/external-app handoff.
 */
public class LinksActivity extends BaseActivity implements LinkAdapter.LinkClickListener,
        LinkActionsHandler.LinkActionsHost, SpeedTestSheet.SpeedTestActions {

    /**
     * Result code reported to the caller by finishWithResult, after a download completes or the
     * view model's dialog event carries a value.
     */
    private static final int RESULT_FINISH = 2;

    /**
     * Extra keys written by createIntent and read in onCreate; a missing item finishes the
     * activity, while missing metadata is rebuilt from the item.
     */
    private static final String EXTRA_ITEM = "links_args";
    private static final String EXTRA_META = "links_meta";

    /**
     * Icon sizes in dp for TextDrawables: the first sizes the episode prev/next arrows, the second
     * the empty-state button icon and the pick button's end icon.
     */
    private static final float CHIP_CLOSE_ICON_SIZE_DP = 16f;
    private static final float EMPTY_ICON_SIZE_DP = 18f;

    /**
     * Sentinel resource id 0: showEmptyMessage hides the action button when the button text equals
     * it, as the NO_LINKS case does by passing it for both text and icon.
     */
    private static final int EMPTY_NO_ICON = 0;

    /**
     * Kept for the activity's lifetime so it remembers which episode it last toasted for across
     * state emissions.
     */
    private final LinkNotifier linkNotifier = new LinkNotifier();

    /**
     * Both launchers are registered in field initialisers, so registration happens before the
     * activity starts, as the result API requires; their results go to forwardExternalResult and
     * onEpisodePicked.
     */
    private final ActivityResultLauncher<PlayerApp> externalAppLauncher = registerForActivityResult(
            new ExternalAppActivity.ExternalAppContract(), r -> forwardExternalResult(r));
    private final ActivityResultLauncher<EpisodesArgs> episodePickerLauncher = registerForActivityResult(
            new EpisodesActivity.EpisodesResultContract(), ep -> onEpisodePicked(ep));

    private SearchResultsBinding binding;

    /**
     * Starts at -1, which no computed padding can equal because it is a sum of non-negative sizes,
     * so the first summary always applies padding.
     */
    private int lastBottomPadding = -1;

    private LinkAdapter adapter;
    private LinksViewModel viewModel;
    private LinkActionsHandler presenter;

    private LinksNavigator navigator;

    /**
     * Last state passed to renderState, or null before the first emission; filter dialogs, episode
     * picking and the host's state() all read it.
     */
    private LinksViewState currentState;

    private TitleInfo meta;
    
    private SpeedTestLauncher castTipsHelper;

    private SpeedTestSheet castHelper;

    private LinkFilterLabels filterFormatter;

    /**
     * The chip body and its close icon share one listener, so either opens the filter dialog; the
     * label doubles as the close icon's content description.
     */
    private void addFilterChip(Chip chip, FilterType filterType, int labelRes) {
        View.OnClickListener onClick = v -> onChipClicked(chip, filterType, labelRes, v);
        chip.setOnClickListener(onClick);
        chip.setOnCloseIconClickListener(onClick);
        chip.setCloseIconContentDescription(getString(labelRes));
    }

    /**
     * Builds the activity launch intent carrying the item and optional
     * title metadata.
     */
    public static Intent createIntent(Context context, MediaItem mediaItem, 
            TitleInfo meta) {
        return new Intent(context, LinksActivity.class)
                .putExtra(EXTRA_ITEM, mediaItem)
                .putExtra(EXTRA_META, meta);
    }

    /**
     * Resolves the concrete links activity class and creates the intent.
     */
    public static Intent createLaunchIntent(Context context, MediaItem item, 
            TitleInfo meta) {
        // setClass swaps the target for the activity class chosen for the current device type,
        // keeping the extras that createIntent added.
        return createIntent(context, item, meta)
                .setClass(context, Navigator.linksActivityFor(AppContainer.getInstance().getDeviceType()));
    }

    private void onChipClicked(Chip chip, FilterType filterType, 
            int labelRes, View anchor) {
        // Re-syncs the checked mark with the filter before the dialog opens, so a tap alone never
        // leaves it checked; it is checked only when at least one value of this type is selected.
        LinksViewState resetRenderState = currentState;
        chip.setChecked(resetRenderState != null && LinkFilters.countFor(
                filterType, resetRenderState.filter) > 0);
        showFilterDialog(filterType, getString(labelRes));
    }

    /**
     * Forwards the external-app result to the presenter, if any.
     *
     * @param result selected external app result payload.
     */
    private void forwardExternalResult(ExternalAppResult result) {
        // presenter stays null if onCreate finished early for a missing item, so a late result is
        // dropped.
        if (presenter != null) {
            presenter.onExternalAppResult(result);
        }
    }

    /**
     * Clears the remembered selection when the caption is tapped.
     *
     * @param v tapped caption view.
     */
    private void onCastClicked(View v) {
        // Clearing the shared selection and redrawing hides the caption, because updateSubtitle
        // shows it only while a selection exists.
        SelectionHolder.getInstance().clear();
        updateSubtitle();
    }

    private void openSettings() {
        Navigator.openPlans(this);
    }

    private void onResolutionResetClicked() {
        showFilterDialog(FilterType.RESOLUTION, getString(R.string.resolutions));
    }

    /**
     * Bottom padding is the bar height when the summary is visible, plus 16dp. For example, at
     * density 2.0 with the bar hidden it is 0 + 32 = 32px, which keeps the last grid rows clear of
     * the footer.
     */
    private void updateBottomPadding(SpeedTestSummary summary) {
        castHelper.bind(summary);
        int bottomSpacing = summary.visible
                ? getResources().getDimensionPixelSize(R.dimen.speed_test_bar_height)
                : 0;
        int totalBottom = bottomSpacing + Math.round(
                16f * getResources().getDisplayMetrics().density);
        // Only reapply padding when summary moved to a new height.
        if (totalBottom == lastBottomPadding) {
            return;
        }
        lastBottomPadding = totalBottom;
        binding.resultsList.setPadding(
                binding.resultsList.getPaddingLeft(),
                binding.resultsList.getPaddingTop(),
                binding.resultsList.getPaddingRight(),
                totalBottom
        );
    }

    /**
     * Shows the speed test result carried by the event, if any.
     *
     * @param request transient value emitted by the view model.
     */
    private void launchSpeedTest(ConsumableValue request) {
        // take() can yield null, and only a non-null event shows the summary toast, using the
        // tiers from the view model's current speed test status.
        StatusEvent event = (StatusEvent) request.take();
        if (event != null) {
            SpeedTestDialogs.showSummaryToast(this, event.result,
                    event.message, viewModel.getSpeedTestStatus().tiers);
        }
    }

    /**
     * Finishes with a result when the view model signals it.
     */
    private void onResultReceived(ConsumableValue event) {
        // Only a non-null value taken from the event finishes the screen.
        if (event.take() != null) {
            finishWithResult();
        }
    }

    /**
     * Tapping the result-count text releases the player through the view model, as the
     * clear-filters button does.
     */
    private void onRefreshClicked(View v) {
        viewModel.releasePlayer();
    }

    private void onCastTipsClicked(View v) {
        DetailsDialogs.showCastTips(this);
    }

    private void onDownloadsClicked(View v) {
        onDownloadRequested(null);
    }

    /**
     * The offsets -1 and +1 match the ones renderEpisodeNav passes to findLinkAction to enable
     * these buttons.
     */
    private void onPreviousEpisodeClicked(View v) {
        navigator.selectEpisode(currentState, -1);
    }

    private void onNextEpisodeClicked(View v) {
        navigator.selectEpisode(currentState, 1);
    }

    private void onPickEpisodeClicked(View v) {
        pickEpisode();
    }

    /**
     * Static so the sheet's dismiss lambda reaches the activity's helper through an explicit
     * reference.
     */
    private static void retryLoad(LinksActivity activity) {
        activity.resetHelper();
    }

    /**
     * Replaces the activity's intent with the newly selected episode and the same metadata;
     * LinksNavigator calls this when it moves to another episode.
     */
    private void setLinksArgs(MediaItem episode) {
        setIntent(createIntent(this, episode, meta));
    }

    /**
     * The currentState parameter is the filter captured when the dialog opened, not the field;
     * LinkFilters merges the chosen keys into it and the result goes to the view model.
     */
    private void applyFilterSelection(FilterType filterType, 
            LinkFilterSelection currentState, Set selected) {
        viewModel.setCallback(LinkFilters.applySelection(filterType, selected, currentState));
    }

    /**
     * Retry action used by empty-state CTA.
     */
    private void onRetryClicked(View v) {
        // The empty-state retry button in the ERROR case pauses the view model.
        viewModel.pause();
    }

    /**
     * Clears active filter set.
     */
    private void onClearFilterClicked(View v) {
        viewModel.releasePlayer();
    }

    /**
     * Sets RESULT_FINISH before finishing so the caller receives the code.
     */
    private void finishWithResult() {
        setResult(RESULT_FINISH);
        finish();
    }

    private void onEpisodePicked(SeekTarget result) {
        navigator.seekToEpisode(currentState, result);
    }

    /**
     * Returns before the first state arrives, since options are built from that state's summary
     * and current filter.
     */
    private void showFilterDialog(FilterType filterType, String title) {
        if (currentState == null) {
            return;
        }

        LinkFilterSelection filter = currentState.filter;
        
        List options = LinkFilters.optionsFor(filterType, currentState.summary, filter, filterFormatter);
        MultiSelectDialog.showMultiSelect(this, title, options,
                selected -> applyFilterSelection(filterType, filter, selected));
    }

    /**
     * Does nothing for non-series items or before any state. Otherwise it launches the picker in
     * PICK mode with the series, its seasons, the current season and the selected episode id, or 0
     * when none is selected.
     */
    private void pickEpisode() {
        MediaItem item = viewModel.getCurrentSource();
        if (currentState == null || !item.isSeries()) {
            return;
        }

        EpisodeDto current = currentState.getSelectedEpisode();
        episodePickerLauncher.launch(new EpisodesArgs(
                item.id,
                item.title,
                navigator.withSeasons(),
                item.seasonId,
                current == null ? 0 : current.id,
                EpisodesArgs.EpisodesMode.PICK
        ));
    }

    /**
     * The state is stored first because renderEpisodeNav and later click handlers read it. The
     * toast check runs last, after the view reflects the new state.
     */
    private void renderState(LinksViewState state) {
        currentState = state;
        MediaItem item = viewModel.getCurrentSource();

        boolean isLoading = state.state == LoadState.LOADING;
        binding.loadingIndicator.setVisibility(isLoading ? View.VISIBLE : View.GONE);

        renderEpisodeNav(state, item);
        renderFilters(state);
        renderEmptyState(state);
        linkNotifier.notifyIfNeeded(this, state, item);
    }

    /**
     * LinksStatus maps the state to one empty-state variant; only FILTERED shows a title, and the
     * NO_LINKS case shows no action button.
     */
    private void renderEmptyState(LinksViewState state) {
        switch (LinksStatus.fromState(state)) {
            case ERROR:
                showEmptyMessage(R.drawable.no_links, null,
                        getString(R.string.label_no_links_found),
                        R.string.try_again,
                        R.drawable.ic_replay,
                        this::onRetryClicked);
                break;
            case NO_LINKS:
                showEmptyMessage(R.drawable.no_links, null,
                        getString(R.string.label_no_links),
                        EMPTY_NO_ICON, EMPTY_NO_ICON, null);
                break;
            case FILTERED:
                showEmptyMessage(R.drawable.nofilteredlinks,
                        getString(R.string.no_links_match),
                        getString(R.string.no_links_match_subtitle,
                                filterFormatter.formatSummary(state)),
                        R.string.clear_filters,
                        R.drawable.ic_replay,
                        this::onClearFilterClicked);
                break;
            // Any other status hides the empty-state container entirely.
            default:
                binding.scrollContainer.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * The nav panel is shown only for series. Prev and next are enabled when the navigator finds
     * an action in that direction. The pick button becomes INVISIBLE, keeping its space, when no
     * episode is selected.
     */
    private void renderEpisodeNav(LinksViewState state, MediaItem item) {
        EpisodeDto ep = state.getSelectedEpisode();
        binding.sortPanel.getRoot().setVisibility(item.isSeries() ? View.VISIBLE : View.GONE);
        setNavEnabled(binding.sortPanel.prevButton,
                navigator.findLinkAction(state, -1) != null);
        setNavEnabled(binding.sortPanel.nextButton,
                navigator.findLinkAction(state, 1) != null);
        binding.sortPanel.pickButton.setVisibility(ep == null ? View.INVISIBLE : View.VISIBLE);
        String subtitle;
        // With no selected episode the toolbar subtitle is the plain title; otherwise it combines
        // title, season title and episode number.
        if (ep == null) {
            subtitle = item.title;
        } else {
            binding.sortPanel.pickButton.setText(
                    getString(R.string.pick_episode_button_label,
                            TextFormatter.format(item.seasonNumber),
                            TextFormatter.format(ep.number)));
            subtitle = getString(R.string.episode_selection,
                    item.title, item.seasonTitle, TextFormatter.format(ep.number));
        }
        setSubtitle(subtitle);
    }

    private void renderFilters(LinksViewState state) {
        // The chip bar and footer need a READY state with at least one loaded link; the summary
        // banner also needs a non-empty filter.
        boolean hasList = state.state == LoadState.READY && !state.allLinks.isEmpty();

        binding.chipScroll.setVisibility(hasList ? View.VISIBLE : View.GONE);

        // The chip-to-type pairing must match addFilterChip in onCreate, or a chip would show one
        // type's count but open another type's dialog.
        bindFilterChip(binding.chipFirst, FilterType.DUB, R.string.dub, state);
        bindFilterChip(binding.chipThird, FilterType.RESOLUTION, R.string.resolutions, state);
        bindFilterChip(binding.chipSecond, FilterType.QUALITY, R.string.quality, state);
        bindFilterChip(binding.chipFourth, FilterType.SERVER, R.string.servers_label, state);

        boolean showResultBanner = hasList && !state.filter.isEmpty();
        
        binding.footerRow.setVisibility(hasList ? View.VISIBLE : View.GONE);
        binding.resultCountText.setVisibility(showResultBanner ? View.VISIBLE : View.GONE);

        // The footer counts the links left after filtering: with 40 loaded and 12 matching, it
        // shows 12.
        binding.footerText.setText(hasList ? getString(R.string.links_count_format,
                TextFormatter.format(state.visibleLinks.size())) : "");
        binding.headerText.setVisibility(showResultBanner ? View.VISIBLE : View.GONE);

        if (showResultBanner) {
            binding.headerText.setText(getString(
                    R.string.showing_links_summary,
                    filterFormatter.formatSummary(state)));
        }
    }

    /**
     * The caption joins the player part and the subtitle-action part with " · ", then always
     * appends the tap-to-clear hint. With only a subtitle action set it reads the action text, a
     * separator and the hint.
     */
    private void updateSubtitle() {
        SelectionHolder selectionHolder = SelectionHolder.getInstance();

        if (!selectionHolder.hasSelection()) {
            binding.captionText.setVisibility(View.GONE);
        } else {
            StringBuilder subtitle = new StringBuilder();
            
            if (selectionHolder.getLink() != null) {
                subtitle.append(getString(R.string.using,
                        getString(LinkActionsHandler.playerNameRes(selectionHolder.getLink()))));
            }
            
            if (selectionHolder.getSubtitle() != null) {
                if (subtitle.length() > 0) {
                    subtitle.append(" · ");
                }
                
                subtitle.append(getString(R.string.with_subtitle_action,
                        getString(LinkActionsHandler.actionNameRes(selectionHolder.getSubtitle()))));
            }

            subtitle.append(" · ").append(getString(R.string.tap_to_clear));
            binding.captionText.setText(subtitle);
            binding.captionText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Disabled buttons are dimmed to 35% opacity as well as made unclickable.
     */
    private static void setNavEnabled(View v, boolean enabled) {
        v.setEnabled(enabled);
        v.setAlpha(enabled ? 1f : 0.35f);
    }

    /**
     * The toolbar may not be set as the action bar, hence the null check.
     */
    private void setSubtitle(String subtitle) {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setSubtitle(subtitle);
        }
    }

    /**
     * title fills subtitleText and hides it when null; subtitle fills titleText. The listener is
     * always set, so passing null removes a previous variant's handler.
     */
    private void showEmptyMessage(@DrawableRes int image, String title, 
            String subtitle, @StringRes int buttonText, @DrawableRes 
            int buttonIcon, View.OnClickListener onClick) {
        binding.scrollContainer.setVisibility(View.VISIBLE);
        binding.posterImage.setImageResource(image);
        binding.subtitleText.setVisibility(title == null ? View.GONE : View.VISIBLE);
        binding.subtitleText.setText(title);
        binding.titleText.setText(subtitle);
        binding.emptyMessage.setVisibility(buttonText == EMPTY_NO_ICON ? View.GONE : View.VISIBLE);

        if (buttonText != EMPTY_NO_ICON) {
            binding.emptyMessage.setText(buttonText);
            TextDrawables.setStartDrawable(binding.emptyMessage, buttonIcon, 
                    EMPTY_ICON_SIZE_DP, R.color.text_secondary);
        }

        binding.emptyMessage.setOnClickListener(onClick);
    }

    /**
     * A chip is checked and shows its label with the count when any values of its type are
     * selected. It is hidden when LinkFilters reports no options for it.
     */
    private void bindFilterChip(Chip chip, FilterType filterType, 
            @StringRes int labelRes, LinksViewState state) {
        LinkFilterSelection filter = state.filter;
        int count = LinkFilters.countFor(filterType, filter);
        boolean hasOptions = LinkFilters.hasOptions(filterType, state.summary, filter, filterFormatter);

        chip.setChecked(count > 0);

        String label = getString(labelRes);
        chip.setText(count > 0 ? getString(R.string.label_with_count, label, String.valueOf(count)) : label);
        chip.setVisibility(hasOptions ? View.VISIBLE : View.GONE);
    }

    @Override
    public int getBottomSpacing() {
        // Returns 0 until onCreate has created the sheet.
        return castHelper == null ? 0 : castHelper.getPeekHeight();
    }

    @Override
    public void toggleSheet() {
        // The sheet's toggle action resets the view model.
        viewModel.reset();
    }

    @Override
    public void onLinkClick(LinkItem link) {
        // A link tap opens player choices; an info tap (onLinkInfo) opens the general options.
        presenter.showPlayerOptions(link);
    }

    @Override
    public String getPosterUrl() {
        // An empty string stands in for a missing poster URL, so callers never receive null.
        return meta.posterUrl == null ? "" : meta.posterUrl;
    }

    @Override
    public void onLinkInfo(LinkItem link) {
        presenter.showOptions(link);
    }

    @Override
    protected boolean shouldCreateHelper() {
        return true;
    }

    @Override
    public void onAutoSelectChanged(boolean enabled) {
        // After changing auto-next in the view model, the grid scrolls back to its first item.
        viewModel.setAutoNext(enabled);
        binding.resultsList.scrollToPosition(0);
    }

    @Override
    public void startTest(boolean forceRestart) {
        castTipsHelper.runSpeedTest(forceRestart);
    }

    @Override
    public void onDownloadRequested(LinkItem link) {
        MediaItem currentSource = viewModel.getCurrentSource();
        // Downloads apply only to series items; other items return without showing the sheet.
        if (!currentSource.isSeries()) {
            return;
        }

        LinkItem selected = link;
        LinksViewState linksState = viewModel.getStateLiveData().getValue();
        
        // When no link is passed, as from the download button, the first visible link is
        // preselected only if the filter pins exactly one dub and one resolution and something is
        // visible. Otherwise the sheet gets null.
        if (selected == null && linksState != null
                && linksState.filter.dubs.size() == 1
                && linksState.filter.resolutions.size() == 1
                && !linksState.visibleLinks.isEmpty()) {
            selected = linksState.visibleLinks.get(0).link;
        }

        // Completing the download sheet finishes this screen with RESULT_FINISH.
        DownloadSheet.show(this, new DownloadRequest(currentSource, getPosterUrl(), selected),
                this::finishWithResult);
    }

    @Override
    public void onExternalPlayerSelected(PlayerApp player) {
        // The chosen app's result comes back through forwardExternalResult.
        externalAppLauncher.launch(player);
    }

    @Override
    public MediaItem getMediaItem() {
        return viewModel.getCurrentSource();
    }

    @Override
    public void playOption(PlaybackOption option) {
        PlaybackLauncher.launch(this, 
                viewModel.getCurrentSource(), option, meta);
    }

    @Override
    public void refresh() {
        updateSubtitle();
    }

    /**
     * Order matters here. A missing item finishes before any field is set, leaving presenter and
     * viewModel null. The sheet and navigator are built before the observers, because
     * updateBottomPadding and renderState use them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MediaItem item = getIntent().getParcelableExtra(EXTRA_ITEM);
        
        if (item == null) {
            finish();
            return;
        }

        TitleInfo extractedMeta = getIntent().getParcelableExtra(EXTRA_META);
        // Without metadata in the intent, title info is derived from the item, so meta is never
        // null after this point.
        meta = extractedMeta == null ? TitleInfo.fromItem(item) : extractedMeta;
        filterFormatter = new LinkFilterLabels(this);
        binding = SearchResultsBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        setupToolbar(binding.toolbar, getString(R.string.play_episode));
        presenter = new LinkActionsHandler(this, this);
        binding.captionText.setOnClickListener(this::onCastClicked);

        adapter = new LinkAdapter(this);
        int spanCount = getResources().getInteger(R.integer.links_grid_column_count);
        binding.resultsList.setLayoutManager(new GridLayoutManager(this, spanCount));
        binding.resultsList.addItemDecoration(new GridSpacingDecoration(
                getResources().getDimensionPixelSize(R.dimen.links_grid_spacing),
                getResources().getDimensionPixelSize(R.dimen.links_sheet_item_spacing)
        ));

        // Change animations are turned off for the grid when new lists are submitted.
        binding.resultsList.setItemAnimator(null);
        binding.resultsList.setAdapter(adapter);

        addFilterChip(binding.chipFirst, FilterType.DUB, R.string.dub);
        addFilterChip(binding.chipThird, FilterType.RESOLUTION, R.string.resolutions);
        addFilterChip(binding.chipSecond, FilterType.QUALITY, R.string.quality);
        addFilterChip(binding.chipFourth, FilterType.SERVER, R.string.servers_label);
        binding.resultCountText.setOnClickListener(v -> onRefreshClicked(v));
        binding.badgeImage.setOnClickListener(v -> onCastTipsClicked(v));
        // The cast-tips badge depends on the CAST_TIPS entitlement. The download button needs a
        // series item, internal downloads enabled and the DOWNLOADS entitlement.
        binding.badgeImage.setVisibility(AppContainer.getInstance().getEntitlements()
                .isEnabled(Feature.CAST_TIPS) ? View.VISIBLE : View.GONE);

        binding.backdropImage.setVisibility(item.isSeries() 
                && AppContainer.getInstance().getAppSettings().isInternalDownload()
                && AppContainer.getInstance().getEntitlements().isEnabled(Feature.DOWNLOADS) ? View.VISIBLE : View.GONE);
        
        binding.backdropImage.setOnClickListener(this::onDownloadsClicked);
        
        TextDrawables.setStartDrawable(binding.sortPanel.prevButton, R.drawable.ic_play_arrow_down, 
                CHIP_CLOSE_ICON_SIZE_DP, R.color.black);
        TextDrawables.setStartDrawable(binding.sortPanel.nextButton, R.drawable.ic_play_arrow, 
                CHIP_CLOSE_ICON_SIZE_DP, R.color.black);
        TextDrawables.setEndDrawable(binding.sortPanel.pickButton, R.drawable.ic_menu_collections, 
                EMPTY_ICON_SIZE_DP, R.color.text_secondary);

        binding.sortPanel.prevButton.setOnClickListener(this::onPreviousEpisodeClicked);
        binding.sortPanel.nextButton.setOnClickListener(this::onNextEpisodeClicked);
        binding.sortPanel.pickButton.setOnClickListener(this::onPickEpisodeClicked);

        castHelper = new SpeedTestSheet(binding.footerPanel.getRoot(), this);
        castHelper.setDismissCallback(() -> retryLoad(this));

        viewModel = new ViewModelProvider(this).get(LinksViewModel.class);
        viewModel.initialize(item, new LocalPlaybackSource(
                new WatchHistory(this),
                new LinkCache(AppContainer.getInstance().getPreferenceStore()),
                item.id));

        // The navigator reports a newly chosen episode back through setLinksArgs.
        navigator = new LinksNavigator(viewModel, meta, args -> setLinksArgs(args));
        
        castTipsHelper = new SpeedTestLauncher(this, viewModel,
                () -> openSettings(),
                () -> onResolutionResetClicked());

        viewModel.getStateLiveData().observe(this, state -> renderState(state));
        viewModel.getTrackList().observe(this, adapter::submitList);
        viewModel.getSummaryLive().observe(this, summary -> updateBottomPadding(summary));

        // Starts disabled; the sheet listener enables it, so back collapses the sheet while the
        // sheet reports true and otherwise falls through to default handling.
        OnBackPressedCallback backPressedCallback = new OnBackPressedCallback(false) {

            @Override
            public void handleOnBackPressed() {
                castHelper.collapse();
            }
        };

        getOnBackPressedDispatcher().addCallback(this, backPressedCallback);
        castHelper.setSheetListener(backPressedCallback::setEnabled);
        viewModel.getEventLiveData().observe(this, request -> launchSpeedTest(request));
        viewModel.getDialogLiveData().observe(this, event -> onResultReceived(event));
    }

    /**
     * Permission results go to both the presenter and DownloadSheet, each checking the request
     * code it owns.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, 
            String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        presenter.onPermissionResult(requestCode, grantResults);
        DownloadSheet.onPermissionResult(requestCode, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateSubtitle();
        
        // viewModel is null when onCreate finished early; otherwise every resume forces a refresh
        // after the caption is redrawn.
        if (viewModel != null) {
            viewModel.forceRefresh();
        }
    }
    
    @Override
    public LinksViewState state() {
        // Exposes the last rendered state to LinkActionsHandler through the host interface; it is
        // null before the first emission.
        return currentState;
    }
}
