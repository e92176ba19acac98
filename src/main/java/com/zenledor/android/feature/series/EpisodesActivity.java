/*
 * Lists one season's episodes with season tabs, watch progress and an optional season download
 * action. onCreate reads EpisodesArgs and wires three sources: the view model's page state drives
 * the tabs, header, list and status text; the watch-sync store's progress for the series feeds the
 * adapter; and tab selections ask the view model to load that season. Tapping an episode builds a
 * SeekTarget from the selected season. In PICK mode that target is returned as the result and the
 * screen finishes; in BROWSE mode LinksActivity opens through linksLauncher. After each submitted
 * list is applied, the list scrolls to args.episodeId, once updateSelectedSeason returns true.
 */
package com.zenledor.android.feature.series;

import app.playback.SeekTarget;

import container.AppContainer;
import app.details2.ConfirmDialogs;
import download.DownloadRequest;
import app.download.DownloadSheet;
import entitlements.Entitlements;
import app.util.TextFormatter;
import app.links.MediaItem;
import app.ui2.BaseActivity;
import app.ui2.TextDrawables;
import app.ui.binding.DownloadsScreenBinding;
import app.watch.EpisodeProgress;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.bumptech.glide.Glide;
import com.zenledor.android.R;
import com.zenledor.android.feature.links.LinksActivity;
import com.zenledor.android.models.links.EpisodeDto;
import com.zenledor.android.models.single_details.SeasonRef;

import java.util.List;

/**
 * Episode list for a single season, either in BROWSE mode or in PICK mode,
 * which returns a {@link SeekTarget} result.
 */
public class EpisodesActivity extends BaseActivity {

    /** Launch/result contract that returns the picked episode when this opens in PICK mode. */
    public static final class EpisodesResultContract extends ActivityResultContract<EpisodesArgs, SeekTarget> {
        @Override
        public Intent createIntent(Context context, EpisodesArgs input) {
            // Delegates so that the same intent can also be built without going through the
            // launcher.
            return buildIntent(context, input);
        }

        public Intent buildIntent(Context context, EpisodesArgs input) {
            return new Intent(context, EpisodesActivity.class).putExtra(EXTRA_ARGS, input);
        }

        @Override
        public SeekTarget parseResult(int resultCode, Intent intent) {
            // A cancelled result or a missing intent yields null, so callers have to handle the
            // case with no pick.
            return resultCode == RESULT_OK && intent != null
                    ? intent.getParcelableExtra(EXTRA_PICKED)
                    : null;
        }
    }

    /**
     * The same key is used by start and by the contract, so both launch paths deliver the
     * arguments identically.
     */
    private static final String EXTRA_ARGS = "episodes_args";

    /** Result extra carrying the {@link SeekTarget} the user tapped in PICK mode. */
    static final String EXTRA_PICKED = "episodes_picked";

    private DownloadsScreenBinding binding;
    private EpisodesArgs args;
    private EpisodeAdapter episodeAdapter;
    private SeasonTabsController seasonSelector;
    private SeasonEpisodesViewModel viewModel;

    public static void start(Context context, EpisodesArgs args) {
        context.startActivity(new Intent(context, EpisodesActivity.class).putExtra(EXTRA_ARGS, args));
    }

    @Override
    protected boolean shouldPadContent() {
        return true;
    }

    @Override
    protected boolean shouldCreateHelper() {
        return true;
    }

    /**
     * Registered as a field initialiser because AndroidX requires launchers to be registered
     * before the activity starts; a result code of 2 from the launched screen shows the close
     * dialog.
     */
    private final ActivityResultLauncher linksLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::handleLoginResult);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        args = getIntent().getParcelableExtra(EXTRA_ARGS);
        // Without arguments there is nothing to show, so the screen closes before inflating any
        // views.
        if (args == null) {
            finish();
            return;
        }

        binding = DownloadsScreenBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        setupToolbar(binding.toolbar, getString(R.string.episodes_title));
        seasonSelector = new SeasonTabsController(binding.chipScroll, binding.footerContainer, this::onSeasonSelected);
        // Each card's download icon is shown only in BROWSE mode, via the adapter's last
        // constructor argument.
        episodeAdapter = new EpisodeAdapter(Glide.with(this), new EpisodeAdapter.EpisodeClickListener() {
            @Override
            public void onEpisodeClick(EpisodeDto episode) {
                dispatchEpisodeClick(episode);
            }

            @Override
            public void onDownloadClick(EpisodeDto episode) {
                dispatchEpisodeClick(episode);
            }

        }, args.mode == EpisodesArgs.EpisodesMode.BROWSE);
        // Highlights the episode the screen was opened for, before any list is loaded.
        episodeAdapter.setCurrentEpisodeId(args.episodeId);
        TextDrawables.setStartDrawable(binding.footerText, R.drawable.ic_download, 16.0F, R.color.netflix_blue);
        // The footer action opens the download sheet for the whole selected season.
        binding.footerText.setOnClickListener(this::onRefreshClick);
        binding.itemsList.setLayoutManager(new LinearLayoutManager(this));
        binding.itemsList.setAdapter(episodeAdapter);

        // Progress for the whole series is observed for the activity's lifetime and turned into an
        // id map on each update.
        AppContainer.getInstance().getWatchSyncStore().progressFor("series", args.seriesSlug)
                    .observe(this, this::updateEpisodeMap);

        viewModel = new ViewModelProvider(this).get(SeasonEpisodesViewModel.class);
        // The view model is retained across configuration changes by ViewModelProvider and
        // receives the season list and the starting season id.
        viewModel.initialize(args.seriesSlug, args.seasonInfo.seasons, args.seasonId);
        viewModel.getStateData().observe(this, this::renderState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        DownloadSheet.onPermissionResult(requestCode, grantResults);
    }

    private void onRefreshClick(View v) {
        playSelectedEpisode();
    }

    private void updateEpisodeMap(List<EpisodeProgress> progress) {
        episodeAdapter.setProgress(EpisodeProgressUtils.mapById(progress));
    }

    private void openPaywall() {
        ConfirmDialogs.showCloseDialog(this);
    }

    private void onProgressRefreshed(SeasonEpisodesViewModel.SeasonPageState state) {
        scrollToCurrentEpisode(state);
    }

    private void onRetryClick(View view) {
        viewModel.retry();
    }

    private void playSelectedEpisode() {
        SeasonEpisodesViewModel.SeasonPageState state = viewModel.getStateData().getValue();
        SeasonRef season = state == null ? null : state.getSelectedSeason();
        // Does nothing until a season is selected and that season has episodes.
        if (season == null || state.episodes.isEmpty()) {
            return;
        }

        DownloadSheet.show(
                this,
                new DownloadRequest(MediaItem.series(
                        args.seriesSlug,
                        args.seriesTitle,
                        season.id,
                        season.number,
                        season.title,
                        0L
                ),
                        args.seasonInfo.posterUrl,
                        null),
                this::openPaywall
        );
    }

    private void renderState(SeasonEpisodesViewModel.SeasonPageState state) {
        // The tab strip only appears when there is more than one season.
        binding.chipScroll.setVisibility(state.seasons.size() > 1 ? View.VISIBLE : View.GONE);
        seasonSelector.bind(state.seasons, state.selectedIndex);
        updateSeasonHeader(state);
        // The commit callback runs after DiffUtil has applied the new list, so the scroll sees the
        // new positions.
        episodeAdapter.submitList(state.episodes, () -> onProgressRefreshed(state));
        int messageRes;
        // LOADING and EMPTY show a plain message, ERROR shows a tappable retry message, and any
        // other state hides the message.
        switch (state.loadState) {
            case LOADING:
                messageRes = R.string.episodes_loading;
                break;
            case EMPTY:
                messageRes = R.string.episodes_empty;
                break;
            case ERROR:
                showMessage(getString(R.string.episodes_error_retry), true);
                return;
            default:
                binding.emptyText.setVisibility(View.GONE);
                return;
        }
        showMessage(getString(messageRes), false);
    }

    private void updateSeasonHeader(SeasonEpisodesViewModel.SeasonPageState state) {
        SeasonRef season = state.getSelectedSeason();
        // A season with a positive number is named from a template, otherwise by its title; with
        // no selected season, the subtitle is just the series title.
        String seasonName = season == null ? ""
                : season.number > 0 ? getString(R.string.browse_season, TextFormatter.formatNumber(season.number))
                        : season.title;
        if (getSupportActionBar() != null) {
            getSupportActionBar().setSubtitle(TextUtils.isEmpty(seasonName) ? args.seriesTitle
                    : getString(R.string.episodes_header, args.seriesTitle, seasonName));
        }

        boolean ready = state.loadState == SeasonEpisodesViewModel.LoadState.READY;
        binding.genreContainer.setVisibility(ready ? View.VISIBLE : View.GONE);
        binding.titleText.setVisibility(ready ? View.VISIBLE : View.GONE);
        binding.titleText.setText(getString(R.string.season_episode_count, TextFormatter.formatNumber(state.episodes.size())));
        // The season download action needs a loaded list, BROWSE mode, internal downloads enabled
        // in the settings and the downloads entitlement.
        boolean showRefresh = ready
                && args.mode == EpisodesArgs.EpisodesMode.BROWSE
                && AppContainer.getInstance().getAppSettings().isInternalDownload()
                && AppContainer.getInstance().getEntitlements().isEnabled(Entitlements.Feature.DOWNLOADS);
        binding.footerText.setVisibility(showRefresh ? View.VISIBLE : View.GONE);
    }

    private void scrollToCurrentEpisode(SeasonEpisodesViewModel.SeasonPageState state) {
        SeasonRef season = state.getSelectedSeason();
        if (season == null || state.loadState != SeasonEpisodesViewModel.LoadState.READY) {
            return;
        }
        // The scroll only happens when the view model's updateSelectedSeason returns true for this
        // season id.
        if (!viewModel.updateSelectedSeason(season.id)) {
            return;
        }
        // Linear search for args.episodeId; if this season does not contain it, the list keeps its
        // current position.
        for (int i = 0; i < state.episodes.size(); i++) {
            if (((EpisodeDto) state.episodes.get(i)).id == args.episodeId) {
                binding.itemsList.scrollToPosition(i);
                return;
            }
        }
    }

    private void showMessage(String message, boolean clickable) {
        binding.emptyText.setVisibility(View.VISIBLE);
        binding.emptyText.setText(message);
        // Only the error message is clickable; other messages clear the listener, so a retry
        // handler is not left attached.
        binding.emptyText.setOnClickListener(clickable ? this::onRetryClick : null);
        binding.emptyText.setClickable(clickable);
    }

    private void onSeasonSelected(int index) {
        viewModel.loadSeason(index);
    }

    private void dispatchEpisodeClick(EpisodeDto episode) {
        SeasonEpisodesViewModel.SeasonPageState state = viewModel.getStateData().getValue();
        SeasonRef season = state == null ? null : state.getSelectedSeason();
        if (season == null) {
            return;
        }
        // The pick uses the season currently shown, not args.seasonId, so switching tabs changes
        // the result.
        SeekTarget pick = new SeekTarget(
                season.id,
                season.number,
                season.title,
                episode.id);

        if (args.mode == EpisodesArgs.EpisodesMode.PICK) {
            setResult(RESULT_OK, new Intent().putExtra(EXTRA_PICKED, pick));
            finish();
        } else {
            // In BROWSE mode the pick is resolved into a media item with the series slug and title
            // before LinksActivity opens.
            linksLauncher.launch(LinksActivity.createIntent(this, pick.resolve(args.seriesSlug, args.seriesTitle), args.seasonInfo));
        }
    }

    private void handleLoginResult(ActivityResult result) {
        if (result.getResultCode() == 2) {
            ConfirmDialogs.showCloseDialog(this);
        }
    }
}
