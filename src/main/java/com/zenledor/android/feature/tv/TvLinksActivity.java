package com.zenledor.android.feature.tv;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenledor.android.R;
import com.zenledor.android.data.local.LinkCache;
import com.zenledor.android.data.local.WatchHistory;
import com.zenledor.android.feature.links.LinkActionsHandler;
import com.zenledor.android.feature.links.LinkFilterLabels;
import com.zenledor.android.feature.links.LinkFilters;
import com.zenledor.android.feature.links.LinkNotifier;
import com.zenledor.android.feature.links.LinkFilterSelection;
import com.zenledor.android.feature.links.LinksNavigator;
import com.zenledor.android.feature.links.LinksStatus;
import com.zenledor.android.feature.links.LinksViewModel;
import com.zenledor.android.feature.links.LinksViewState;
import com.zenledor.android.feature.speedtest.SpeedTestDialogs;
import com.zenledor.android.feature.speedtest.SpeedTestSheet;
import com.zenledor.android.feature.speedtest.SpeedTestSummary;
import com.zenledor.android.models.links.EpisodeDto;

import app.ui.common.ChipViews;
import app.ui.common.FocusOverlay;
import app.ui.common.LabelResources;

import container.AppContainer;

import app.ui.binding.DetailBinding;

import app.playback.SeekTarget;

import app.focus.FocusScaler;

import app.tv.handoff.HandoffMediaKeys;
import app.tv.handoff.HandoffPurpose;
import app.tv.handoff.TvHandoffController;

import app.model.parcel.TitleInfo;

import app.picker.CheckboxDialog;
import app.picker.EpisodeListDialog;
import app.picker.PickerAdapter;

import app.links.PlayerApp;

import app.links.LinkItem;
import app.links.LocalPlaybackSource;
import app.links.MediaItem;
import app.links.PlaybackLauncher;
import app.links.PlaybackOption;
import app.links.SpeedTestLauncher;

import app.ui2.BaseActivity;
import app.ui2.ConsumableValue;
import app.ui2.TextDrawables;

import app.util.TextFormatter;

import java.util.List;
import java.util.Set;

/**
 * TV screen that lists the playable links of a title and lets the user filter them,
 * step between episodes and start playback.
 */
public class TvLinksActivity extends BaseActivity
        implements LinkActionsHandler.LinkActionsHost, SpeedTestSheet.SpeedTestActions, PickerAdapter.ItemClickListener {

    private DetailBinding binding;
    private LinksViewModel viewModel;
    private PickerAdapter linksAdapter;
    private LinkActionsHandler linksPresenter;
    private SpeedTestSheet speedTestDialog;
    private LinkFilterLabels linkFormatter;
    private LinksNavigator menuController;
    private SpeedTestLauncher footerActions;
    private TitleInfo linksMeta;
    private LinksViewState linksState;
    /**
     * Set on the first key-down and never reset here. Once true, requestInitialFocus keeps any
     * still-valid focus instead of pulling it back to the list.
     */
    private boolean keyPressed;
    /**
     * True when focus was inside the status overlay as it was hidden. It makes the next focus pass
     * move focus rather than keep it, and it is cleared only once the list has a row to take
     * focus.
     */
    private boolean filterFocused;
    private final LinkNotifier linkNotifier = new LinkNotifier();

    /** Applies shared TV focus scaling and installs the specified click handler. */
    private static void bindClick(TextView view, View.OnClickListener listener) {
        FocusScaler.applyFocusScale(view);
        view.setOnClickListener(listener);
    }

    /** Binds a focus-scaled filter button to its filter type. */
    private void bindFilterClick(TextView view, LinkFilters.FilterType filter) {
        FocusScaler.applyFocusScale(view);
        view.setOnClickListener(v -> onFilterClick(filter, v));
    }

    /** Opens the filter dialog for the clicked button. */
    private void onFilterClick(LinkFilters.FilterType filter, View view) { showFilterDialog(filter); }

    private void onRetryClick(View view) { getOnBackPressedDispatcher().onBackPressed(); }

    private void onRefreshClick(View view) { viewModel.releasePlayer(); }

    /** Shows the speed-test result carried by the event, if it has not been consumed yet. */
    private void openPlayer(ConsumableValue result) {
        // A null value means the event was already taken, so nothing is shown.
        LinksViewModel.StatusEvent event = (LinksViewModel.StatusEvent) result.take();
        if (event != null) SpeedTestDialogs.showSummaryToast(this, event.result, event.message, viewModel.getSpeedTestStatus().tiers);
    }

    /** Translates the ViewModel's terminal request into either a TV result handoff or the renew flow. */
    private void handleFinishRequest(ConsumableValue result) {
        if (result.take() == null) return;
        // actionFor receives whether a caller is waiting for a result. For RETURN_RESULT, result
        // code 2 goes back to that caller and this screen closes; otherwise the renew handoff
        // opens.
        if (TvActions.actionFor(getCallingActivity() != null) == TvActions.Action.RETURN_RESULT) {
            setResult(2);
            finish();
        } else showRenewDialog();
    }

    /** Moves to the previous episode via the shared navigator. */
    private void onPreviousEpisodeClick(View view) { menuController.selectEpisode(linksState, -1); }

    /** Moves to the next episode via the shared navigator. */
    private void onNextEpisodeClick(View view) { menuController.selectEpisode(linksState, 1); }

    /** Opens the episode picker. */
    private void onSpeedTestClick(View view) { showPlaybackDialog(); }

    /** Stores the new item in the intent so activity recreation keeps the selected episode. */
    private void updateIntentArgs(MediaItem item) {
        // Uses the same "links_args" key that onCreate reads, so later getIntent reads see the
        // newly selected episode.
        setIntent(getIntent().putExtra("links_args", item));
    }

    /** Opens resolution filtering. */
    private void requestResolutionFilter() { showFilterDialog(LinkFilters.FilterType.RESOLUTION); }

    /** Posts one focus recovery pass after the current layout settles. */
    private void scheduleFocusRefresh() { binding.recyclerView.post(this::requestInitialFocus); }

    /** Submits the new list and refreshes focus once it is committed. */
    private void onLinksLoaded(List list) { linksAdapter.submitList(list, this::scheduleFocusRefresh); }

    /** Shows the speed-test summary and refreshes focus. */
    private void onSpeedTestResult(SpeedTestSummary summary) {
        speedTestDialog.bind(summary);
        binding.recyclerView.post(this::requestInitialFocus);
    }

    /** Converts a multi-select result into a filter and hands it to the ViewModel. */
    private void onFilterSelected(LinkFilters.FilterType filter, LinkFilterSelection selection, Set set) {
        // selection is the filter captured when the dialog opened, not the filter in linksState at
        // the time of the click.
        viewModel.setCallback(LinkFilters.applySelection(filter, set, selection));
    }

    /** Selects the requested episode through the shared navigator. */
    private void onEpisodeSelected(SeekTarget episode) { menuController.seekToEpisode(linksState, episode); }

    /** Handles the action button of the error overlay. */
    private void onRenewClick(View view) { viewModel.pause(); }

    /** Handles the action button of the filtered-out overlay. */
    private void onOverlayRetryClick(View view) { viewModel.releasePlayer(); }

    /** Opens one filter type with options derived from the current state. */
    private void showFilterDialog(LinkFilters.FilterType filter) {
        // Before the first state arrives there are no options to build, so no dialog opens.
        LinksViewState state = linksState;
        if (state == null) return;
        LinkFilterSelection selection = state.filter;
        CheckboxDialog.create(
                this,
                getString(LinkFilterLabels.titleResId(filter)),
                LinkFilters.optionsFor(filter, state.summary, selection, linkFormatter),
                selected -> onFilterSelected(filter, selection, selected));
    }

    /** Opens the season/episode picker for the current series item. */
    private void showPlaybackDialog() {
        MediaItem item = viewModel.getCurrentSource();
        // Movie items, and calls made before the first state, open nothing.
        if (linksState != null && item.isSeries()) {
            EpisodeListDialog.create(this, item, linksState, menuController.getSeasons(), this::onEpisodeSelected);
        }
    }

    /** Renders a new view state: titles, episode controls, filter buttons and the status overlay. */
    private void onStateChanged(LinksViewState state) {
        // Stored first so that state(), the dialogs and the navigator see the state being
        // rendered.
        linksState = state;
        MediaItem item = viewModel.getCurrentSource();
        // Ready needs READY and at least one link. A READY state with an empty list keeps the
        // count, extras and filter buttons hidden.
        boolean ready = state.state == LinksViewState.LoadState.READY && !state.allLinks.isEmpty();
        binding.progressBar.setVisibility(state.state == LinksViewState.LoadState.LOADING ? View.VISIBLE : View.GONE);
        updateTitleViews(state, item, ready);
        updateEpisodeControls(state, item);
        bindFilterButton(binding.titleView, LinkFilters.FilterType.DUB, state, ready);
        bindFilterButton(binding.firstLabel, LinkFilters.FilterType.RESOLUTION, state, ready);
        bindFilterButton(binding.subtitleView, LinkFilters.FilterType.QUALITY, state, ready);
        bindFilterButton(binding.secondLabel, LinkFilters.FilterType.SERVER, state, ready);
        showStatusOverlay(state);
        // The hint differs by series or movie, and by whether a status overlay is showing.
        LabelResources.setAccessibleLabel(binding.getRoot(), LabelResources.getFilterHintRes(item.isSeries(), LinksStatus.fromState(state) != LinksStatus.NONE));
        linkNotifier.notifyIfNeeded(this, state, item);
        // Posted so focus is chosen after the visibility changes above have been laid out.
        binding.recyclerView.post(this::requestInitialFocus);
    }

    /** Maps the links status to the overlay's icon, text and action. */
    private void showStatusOverlay(LinksViewState state) {
        // title stays null for ERROR and NO_LINKS, so their status line is hidden. Only FILTERED
        // passes one.
        String title = null;
        String message;
        int actionRes = 0;
        int actionIcon = 0;
        View.OnClickListener listener = null;
        // NO_LINKS leaves actionRes at 0 and listener at null, so the action button is hidden and
        // its old listener is cleared.
        switch (LinksStatus.fromState(state)) {
            case ERROR:
                message = getString(R.string.normal__links__load_error);
                actionRes = R.string.normal__cloudflare__action__auto;
                actionIcon = R.drawable.zenledor_detail_settings;
                listener = this::onRenewClick;
                break;
            case NO_LINKS:
                message = getString(R.string.normal__links__empty);
                break;
            case FILTERED:
                showOverlay(R.drawable.zenledor_ic_filter_circle_outline,
                        getString(R.string.normal__links__filtered_out),
                        getString(R.string.normal__links__filtered_out_hint, linkFormatter.formatSummary(state)),
                        R.string.normal__common__retry,
                        R.drawable.zenledor_detail_settings,
                        this::onOverlayRetryClick);
                return;
            default:
                // |= keeps an earlier true until a focus pass clears it. Otherwise focus could
                // stay on a view that has just been hidden.
                filterFocused |= binding.contentLayout.hasFocus();
                binding.contentLayout.setVisibility(View.GONE);
                return;
        }
        showOverlay(R.drawable.zenledor_ic_info_outline, title, message, actionRes, actionIcon, listener);
    }

    /** Updates the episode label and enables the previous/next buttons when a neighbour exists. */
    private void updateEpisodeControls(LinksViewState state, MediaItem item) {
        binding.castLayout.setVisibility(item.isSeries() ? View.VISIBLE : View.GONE);
        EpisodeDto selected = state.getSelectedEpisode();
        // INVISIBLE rather than GONE keeps the label's space, so the episode row does not shift
        // when no episode is selected.
        binding.fourthLabel.setVisibility(selected == null ? View.INVISIBLE : View.VISIBLE);
        if (selected != null) {
            binding.fourthLabel.setText(getString(R.string.normal__detail__season_episode,
                    TextFormatter.formatNumber(item.seasonNumber), TextFormatter.formatNumber(selected.number)));
        }
        // -1 and 1 are the directions to the previous and next episode. A button is disabled when
        // the navigator finds no neighbour that way.
        setButtonEnabled(binding.fifthLabel, menuController.findLinkAction(state, -1) != null);
        setButtonEnabled(binding.thirdLabel, menuController.findLinkAction(state, 1) != null);
    }

    /** Shows the title, the link count and the active filter summary. */
    private void updateTitleViews(LinksViewState state, MediaItem item, boolean ready) {
        EpisodeDto selected = state.getSelectedEpisode();
        binding.actionView.setText(selected == null ? item.title : getString(R.string.normal__detail__subtitle_with_episode, item.title, item.seasonTitle, TextFormatter.formatNumber(selected.number)));
        // The active-filter summary and the eighthLabel button appear together, and only while
        // links are ready and a filter is set.
        boolean filtered = ready && !state.filter.isEmpty();
        binding.extrasLayout.setVisibility(ready ? View.VISIBLE : View.INVISIBLE);
        // Empty text when not ready, so a count from the previous state does not linger.
        binding.ninthLabel.setText(ready ? getString(R.string.normal__links__count, TextFormatter.formatNumber(state.visibleLinks.size())) : "");
        binding.sixthLabel.setVisibility(filtered ? View.VISIBLE : View.GONE);
        binding.eighthLabel.setVisibility(filtered ? View.VISIBLE : View.GONE);
        if (filtered) binding.sixthLabel.setText(getString(R.string.normal__links__filters_active, linkFormatter.formatSummary(state)));
    }

    /** Enables or dims a button and moves focus off it when it becomes disabled. */
    private void setButtonEnabled(View view, boolean enabled) {
        view.setEnabled(enabled);
        view.setAlpha(enabled ? 1f : 0.35f);
        // fourthLabel is never disabled here, so it can always take the focus a disabled button
        // would strand.
        if (!enabled && view.hasFocus()) binding.fourthLabel.requestFocus();
    }

    /** Restores D-pad focus to the list or a reachable content control without stealing active overlay focus. */
    private void requestInitialFocus() {
        // Posted passes may run after finishing, so they bail out then, and also while a
        // FocusOverlay is current so its focus is not taken.
        if (isFinishing() || isDestroyed() || FocusOverlay.getCurrent() != null) return;
        View firstItem = binding.recyclerView.getChildCount() > 0 ? binding.recyclerView.getChildAt(0) : null;
        View itemWithFocus = getCurrentFocus();
        // Keep the current focus while it is still valid.
        if (itemWithFocus != null && itemWithFocus.isShown() && itemWithFocus.isFocusable() && !filterFocused
                && (keyPressed || firstItem == null || binding.recyclerView.findContainingItemView(itemWithFocus) != null)) return;
        // With an empty list the flag survives, and the next pass after rows arrive still moves
        // focus.
        if (firstItem != null) {
            filterFocused = false;
        }
        // The first row wins. If it cannot take focus, the fallbacks are tried in order: overlay
        // action, the four filter buttons, then seventhLabel.
        if (firstItem != null && firstItem.requestFocus()) return;
        for (View view : new View[]{binding.descriptionView, binding.titleView, binding.firstLabel, binding.subtitleView, binding.secondLabel, binding.seventhLabel}) {
            if (view.isShown() && view.requestFocus()) return;
        }
    }

    /** Shows the full-screen status overlay with an optional action button. */
    private void showOverlay(int icon, String status, String message, int actionRes, int actionIcon, View.OnClickListener listener) {
        binding.contentLayout.setVisibility(View.VISIBLE);
        binding.posterImage.setImageResource(icon);
        // A null status hides the status line, though its text is still set to null.
        binding.durationView.setVisibility(status == null ? View.GONE : View.VISIBLE);
        binding.durationView.setText(status);
        binding.ratingView.setText(message);
        binding.descriptionView.setVisibility(actionRes == 0 ? View.GONE : View.VISIBLE);
        if (actionRes != 0) {
            binding.descriptionView.setText(actionRes);
            TextDrawables.setStartDrawable(binding.descriptionView, actionIcon, 18, R.color.zenledor_white);
        }
        // Set even when null, so a previous overlay's action cannot fire from an overlay that has
        // none.
        binding.descriptionView.setOnClickListener(listener);
    }

    /** Opens the TV renew handoff for the current title. */
    private void showRenewDialog() {
        MediaItem item = viewModel.getCurrentSource();
        TvHandoffController.show(this, HandoffPurpose.RENEW, HandoffMediaKeys.buildMediaKey(item.type, item.id));
    }

    /** Sets a filter button's label, count, styling and visibility. */
    private void bindFilterButton(TextView view, LinkFilters.FilterType filter, LinksViewState state, boolean ready) {
        // Number of selected values for this filter type. Above 0 it switches to the
        // label-with-count text, the active chip style and the brighter end icon.
        int count = LinkFilters.countFor(filter, state.filter);
        String title = getString(LinkFilterLabels.titleResId(filter));
        view.setText(count > 0 ? getString(R.string.normal__detail__filter_with_count, title, TextFormatter.formatNumber(count)) : title);
        ChipViews.styleChip(view, count > 0);
        TextDrawables.setEndDrawable(view, R.drawable.zenledor_arrow_chevron_down, 16, count > 0 ? R.color.zenledor_white : R.color.zenledor_white_80);
        // Hidden unless links are ready and this filter type has options to offer.
        view.setVisibility(ready && LinkFilters.hasOptions(filter, state.summary, state.filter, linkFormatter) ? View.VISIBLE : View.GONE);
    }

    @Override public void toggleSheet() { viewModel.reset(); }

    /** Returns the poster URL, or an empty string when there is none. */
    @Override public String getPosterUrl() { return linksMeta.posterUrl != null ? linksMeta.posterUrl : ""; }

    /** No-op on TV. */
    @Override public void onDownloadRequested(LinkItem link) { }

    /** No-op on TV. */
    @Override public void onExternalPlayerSelected(PlayerApp player) { }

    /** Exposes the current source for player option binding. */
    @Override public MediaItem getMediaItem() { return viewModel.getCurrentSource(); }

    /** Delegates stream handoff to the shared launcher. */
    @Override public void playOption(PlaybackOption option) { PlaybackLauncher.launch(this, viewModel.getCurrentSource(), option, linksMeta); }

    /** No-op on TV. */
    @Override public void refresh() { }

    /** Stores the auto-next setting. */
    @Override public void onAutoSelectChanged(boolean autoNext) {
        viewModel.setAutoNext(autoNext);
        binding.recyclerView.scrollToPosition(0);
    }

    /** Starts a speed test. */
    @Override public void startTest(boolean finishOnComplete) { footerActions.runSpeedTest(finishOnComplete); }

    /** Shows player options for the clicked link. */
    @Override public void onItemClick(LinkItem link) { linksPresenter.showPlayerOptions(link); }

    /** Remembers D-pad usage so focus recovery keeps the user's own focus. */
    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) keyPressed = true;
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without the item nothing can load. Returning here leaves every field null, which is why
        // onResume checks viewModel.
        MediaItem item = getIntent().getParcelableExtra("links_args");
        if (item == null) {
            finish();
            return;
        }

        linksMeta = getIntent().getParcelableExtra("links_meta");
        // Falls back to metadata built from the item when the caller passed none.
        if (linksMeta == null) linksMeta = TitleInfo.fromItem(item);
        linkFormatter = new LinkFilterLabels(this);
        binding = DetailBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        linksPresenter = new LinkActionsHandler(this, this);
        linksAdapter = new PickerAdapter(this);
        binding.recyclerView.setLayoutManager(new GridLayoutManager(this, 2));
        binding.recyclerView.setItemAnimator(null);
        // The list itself is not focusable, so D-pad focus lands on its rows rather than on the
        // container.
        binding.recyclerView.setFocusable(false);
        binding.recyclerView.setAdapter(linksAdapter);
        binding.recyclerView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View view) {}

            @Override
            public void onChildViewDetachedFromWindow(View view) { binding.recyclerView.post(() -> requestInitialFocus()); }
        });

        bindFilterClick(binding.titleView, LinkFilters.FilterType.DUB);
        bindFilterClick(binding.firstLabel, LinkFilters.FilterType.RESOLUTION);
        bindFilterClick(binding.subtitleView, LinkFilters.FilterType.QUALITY);
        bindFilterClick(binding.secondLabel, LinkFilters.FilterType.SERVER);
        bindClick(binding.seventhLabel, this::onRetryClick);
        TextDrawables.setStartDrawable(binding.seventhLabel, R.drawable.zenledor_arrow_reload, 16, R.color.zenledor_white_70);
        bindClick(binding.eighthLabel, this::onRefreshClick);
        TextDrawables.setStartDrawable(binding.eighthLabel, R.drawable.zenledor_detail_settings, 16, R.color.chip_checked_text);
        bindClick(binding.fifthLabel, this::onPreviousEpisodeClick);
        TextDrawables.setStartDrawable(binding.fifthLabel, R.drawable.zenledor_arrow_reload, 16, R.color.zenledor_white_80);
        bindClick(binding.thirdLabel, this::onNextEpisodeClick);
        TextDrawables.setStartDrawable(binding.thirdLabel, R.drawable.zenledor_arrow_next, 16, R.color.zenledor_white_80);
        bindClick(binding.fourthLabel, this::onSpeedTestClick);
        TextDrawables.setEndDrawable(binding.fourthLabel, R.drawable.zenledor_arrow_chevron_down, 18, R.color.zenledor_white);
        FocusScaler.applyFocusScale(binding.descriptionView);

        speedTestDialog = new SpeedTestSheet(binding.includedFooter.getRoot(), this);
        // viewModel has to exist before menuController and footerActions, which both take it.
        viewModel = new ViewModelProvider(this).get(LinksViewModel.class);
        viewModel.initialize(item, new LocalPlaybackSource(new WatchHistory(this), new LinkCache(AppContainer.getInstance().getPreferenceStore()), item.id));
        // Episode changes are written back to the intent through updateIntentArgs.
        menuController = new LinksNavigator(viewModel, linksMeta, this::updateIntentArgs);
        footerActions = new SpeedTestLauncher(this, viewModel, this::showRenewDialog, this::requestResolutionFilter);

        // Observers are registered last because onStateChanged needs binding, linkFormatter,
        // menuController and speedTestDialog.
        viewModel.getStateLiveData().observe(this, state -> onStateChanged(state));
        viewModel.getTrackList().observe(this, list -> onLinksLoaded((List) list));
        viewModel.getSummaryLive().observe(this, summary -> onSpeedTestResult(summary));
        viewModel.getEventLiveData().observe(this, event -> openPlayer((ConsumableValue) event));
        viewModel.getDialogLiveData().observe(this, event -> handleFinishRequest((ConsumableValue) event));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // viewModel is null when onCreate finished early for a missing item.
        if (viewModel != null) viewModel.forceRefresh();
    }

    @Override public LinksViewState state() { return linksState; }
}
