/*
 * Shows the user's in-progress items as a vertical list and lets them open, act on or clear
 * entries. onCreate wires the views, asks the watch repository for a non-forced refresh, and
 * registers bindItems as an observer of the watch sync store's continue-watching data. Each
 * emission is mapped through WatchItemMapper with a TimeFormatter-backed text formatter, submitted
 * to ContinueWatchingAdapter, and used to toggle the progress, empty and clear views. A row tap
 * goes to openDetail, a row's remove button opens the action sheet in showOptions, and the clear
 * button asks for confirmation before the repository's clearAll runs.
 */
package com.zenledor.android.lists;

import app.deeplink.Navigator;
import app.home.MediaActionSheet;
import app.home.TimeFormatter;
import state.EmptyStateHelper;
import app.ui2.BaseActivity;
import app.ui2.DialogHelper;
import app.ui2.TextDrawables;
import app.watch.EpisodeProgress;

import com.bumptech.glide.Glide;
import com.zenledor.android.R;
import com.zenledor.android.data.watch.WatchRepository;

import container.AppContainer;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;
import java.util.TimeZone;

/**
 * Continue watching screen.
 */
public class ContinueWatchingActivity extends BaseActivity {

    /**
     * Set in onCreate before any click can happen, then shared by the action sheet's remove and
     * the clear dialog.
     */
    private WatchRepository watchRepository;
    private View progressView;
    private View emptyView;
    private com.zenledor.android.lists.ContinueWatchingAdapter adapter;
    private View browseButton;
    /**
     * Built once per activity; its string lookups go through this activity's getString.
     */
    private TimeFormatter formatter;

    @Override
    protected boolean shouldPadContent() {
        return true;
    }

    @Override
    protected String getNavigationTitle() {
        return "profile";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_continue_watching);

        Toolbar toolbar = findViewById(R.id.continue_watching_toolbar);
        setupToolbar(toolbar, getString(R.string.title_continue_watching));

        watchRepository = AppContainer.getInstance().getWatchRepository();
        // The result of this call is not read here; rows reach the screen only through the
        // observer registered at the end of onCreate.
        watchRepository.refresh(false);

        formatter = new TimeFormatter(this::getString);

        progressView = findViewById(R.id.progress);
        emptyView = findViewById(R.id.empty_view);
        EmptyStateHelper.bind(emptyView, R.drawable.ui_history,
                R.string.empty_continue_watching_title,
                R.string.empty_continue_watching_message);

        TextView clearBtn = findViewById(R.id.continue_watching_clear_button);
        TextDrawables.setStartDrawable(clearBtn, R.drawable.ui_delete_outline, 16f, R.color.ink);
        clearBtn.setOnClickListener(v -> showClearDialog());
        // The clear button is also kept as browseButton so bindItems can hide it when there is
        // nothing to clear.
        browseButton = clearBtn;

        adapter = new com.zenledor.android.lists.ContinueWatchingAdapter(Glide.with(this),
                new com.zenledor.android.lists.ContinueWatchingAdapter.ItemActionListener() {
                    @Override
                    public void onOpen(com.zenledor.android.lists.WatchItemMapper.WatchItem item) {
                        openDetail(item.entry);
                    }

                    @Override
                    public void onRemove(com.zenledor.android.lists.WatchItemMapper.WatchItem item) {
                        showOptions(item.entry);
                    }
                });

        RecyclerView list = findViewById(R.id.continue_watching_recycler);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(adapter);

        // Registered last, after the adapter and every view that bindItems touches have been
        // assigned.
        AppContainer.getInstance().getWatchSyncStore().getContinueWatching()
                .observe(this, this::bindItems);
    }

    /**
     * now is read once per emission, so every row's relative day is measured against the same
     * instant, using the device's default zone. Timestamps are divided by 1000 before formatting,
     * e.g. 90,000 becomes 90.
     */
    private void bindItems(List<EpisodeProgress> source) {
        long now = System.currentTimeMillis();
        TimeZone utc = TimeZone.getDefault();

        List<com.zenledor.android.lists.WatchItemMapper.WatchItem> items =
                com.zenledor.android.lists.WatchItemMapper.buildItems(source,
                        new com.zenledor.android.lists.WatchItemMapper.ItemTextFormatter() {
                            @Override
                            public String formatTime(long updatedAt) {
                                return formatter.formatRelativeDay(updatedAt / 1000, now, utc);
                            }

                            @Override
                            public String formatEpisode(int season, int episode) {
                                return formatter.formatCountOf(season, episode);
                            }

                            @Override
                            public String formatProgress(long position, long duration) {
                                return formatter.formatRemaining(position, duration);
                            }
                        });

        adapter.submitList(items);
        // The progress view is hidden on the first emission whatever its size. The empty view and
        // the clear button are exclusive: an empty list shows the empty state and hides clear, and
        // any item does the reverse.
        progressView.setVisibility(View.GONE);
        emptyView.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
        browseButton.setVisibility(items.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * Play opens the plain details screen, and the watchlist action opens details in resume mode
     * through openDetail. Remove deletes the entry by type and id through the repository.
     */
    private void showOptions(EpisodeProgress item) {
        MediaActionSheet.show(this, item,
                new MediaActionSheet.MediaActionListener() {
                    @Override
                    public void onPlay() {
                        Navigator.openDetails(ContinueWatchingActivity.this, item.type, item.id);
                    }

                    @Override
                    public void onAddToWatchlist() {
                        openDetail(item);
                    }

                    @Override
                    public void onRemove() {
                        watchRepository.removeItem(item.type, item.id);
                    }
                });
    }

    /**
     * Passes true as the last argument to openDetailsResume; both row taps and the sheet's
     * watchlist action use this path.
     */
    private void openDetail(EpisodeProgress item) {
        Navigator.openDetailsResume(this, item.type, item.id, true);
    }

    /**
     * The dialog message depends on login state through WatchHistoryMapper.labelFor. Confirming
     * runs clearAll, the same action the watch history screen uses.
     */
    private void showClearDialog() {
        DialogHelper.showCustomDialog(this,
                R.drawable.ui_delete_outline,
                getText(R.string.dialog_clear_history_title),
                getText(WatchHistoryMapper.labelFor(AppContainer.getInstance().getAuthStore().isLoggedIn())),
                null,
                R.string.action_delete_all,
                watchRepository::clearAll);
    }
}
