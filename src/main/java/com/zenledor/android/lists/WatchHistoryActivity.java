/*
 * Shows watch history as a poster grid with per-item progress, a status label and a remove button.
 * onCreate wires the views, requests a non-forced repository refresh and observes the sync store's
 * history. Each emission is mapped by WatchHistoryMapper with a freshly created formatter and
 * submitted to the inner adapter, and showItems switches between the content and the empty state.
 * A poster tap opens details. Remove and clear-all go straight to the watch repository, and
 * clear-all runs only after a confirmation dialog.
 */
package com.zenledor.android.lists;

import app.deeplink.Navigator;
import state.EmptyStateHelper;
import app.ui2.BaseActivity;
import app.ui2.DialogHelper;
import app.ui2.GridSpanUtils;
import app.ui2.TextDrawables;
import app.watch.EpisodeProgress;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.zenledor.android.R;
import com.zenledor.android.core.ui.PosterCardView;
import com.zenledor.android.data.watch.WatchRepository;

import container.AppContainer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * Watch history screen.
 */
public class WatchHistoryActivity extends BaseActivity {

    private WatchRepository watchRepository;
    private View contentView;
    private View emptyView;
    private View clearButton;
    private WatchHistoryAdapter adapter;

    /**
     * Rows match on type and id. Contents match when the PosterItem values are equal and progress
     * and the watched flag agree.
     */
    private static final DiffUtil.ItemCallback<WatchHistoryMapper.WatchHistoryItem> diffCallback =
            new DiffUtil.ItemCallback<WatchHistoryMapper.WatchHistoryItem>() {

        @Override
        public boolean areItemsTheSame(WatchHistoryMapper.WatchHistoryItem oldItem, WatchHistoryMapper.WatchHistoryItem newItem) {
            return oldItem.type.equals(newItem.type) && oldItem.id.equals(newItem.id);
        }

        @Override
        public boolean areContentsTheSame(WatchHistoryMapper.WatchHistoryItem oldItem, WatchHistoryMapper.WatchHistoryItem newItem) {
            return oldItem.media.equals(newItem.media)
                    && oldItem.progress == newItem.progress
                    && oldItem.watched == newItem.watched;
        }
    };

    @Override
    protected String getNavigationTitle() {
        return "profile";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_watch_history);

        Toolbar toolbar = findViewById(R.id.watch_history_toolbar);
        setupToolbar(toolbar, getString(R.string.title_watched_history));

        watchRepository = AppContainer.getInstance().getWatchRepository();
        watchRepository.refresh(false);

        TextView clearBtn = findViewById(R.id.watch_history_clear_button);
        // The clear button's start icon is drawn at 16 and tinted with the brand colour.
        TextDrawables.setStartDrawable(clearBtn, R.drawable.ui_delete_outline, 16f, R.color.brand);
        clearBtn.setOnClickListener(this::onClearClick);
        clearButton = clearBtn;

        contentView = findViewById(R.id.watch_history_content);

        View emptyLayout = findViewById(R.id.empty_view);
        emptyView = emptyLayout;
        EmptyStateHelper.bind(emptyLayout, R.drawable.ui_history, R.string.empty_watch_history_title, R.string.empty_watch_history_message);

        adapter = new WatchHistoryAdapter(Glide.with(this));

        RecyclerView list = findViewById(R.id.watch_history_recycler);
        // The column count comes from GridSpanUtils using the watch_history_span_count integer
        // resource.
        list.setLayoutManager(new GridLayoutManager(this, GridSpanUtils.computeColumnCount(getResources(), R.integer.watch_history_span_count)));
        list.setAdapter(adapter);

        // Registered last, after the adapter and the views that showItems toggles exist.
        AppContainer.getInstance().getWatchSyncStore().getWatchHistory()
                .observe(this, this::onHistoryLoaded);
    }

    /**
     * Same confirmation as the continue-watching screen: the message is chosen by login state, and
     * confirming calls clearAll.
     */
    private void onClearClick(View v) {
        DialogHelper.showCustomDialog(this,
                R.drawable.ui_delete_outline,
                getText(R.string.dialog_clear_history_title),
                getText(WatchHistoryMapper.labelFor(AppContainer.getInstance().getAuthStore().isLoggedIn())),
                null,
                R.string.action_delete_all,
                watchRepository::clearAll);
    }

    /**
     * A new formatter is built on each emission, so the current time it captures is fresh for that
     * list.
     */
    private void onHistoryLoaded(List<EpisodeProgress> entries) {
        List<WatchHistoryMapper.WatchHistoryItem> items = WatchHistoryMapper.buildHistoryItems(
                entries, WatchHistoryMapper.createFormatter(this));
        showItems(items);
    }

    /**
     * Emptiness switches three views together: the empty state is shown and the content and clear
     * button are hidden. Any item reverses all three.
     */
    private void showItems(List<WatchHistoryMapper.WatchHistoryItem> items) {
        adapter.submitList(items);
        boolean empty = items.isEmpty();
        emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
        contentView.setVisibility(empty ? View.GONE : View.VISIBLE);
        clearButton.setVisibility(empty ? View.GONE : View.VISIBLE);
    }

    /**
     * An inner, non-static class so its holders can reach the activity's watchRepository directly.
     */
    private final class WatchHistoryAdapter extends ListAdapter<WatchHistoryMapper.WatchHistoryItem,
            WatchHistoryAdapter.WatchHistoryViewHolder> {

        private final RequestManager glide;

        WatchHistoryAdapter(RequestManager glide) {
            super(diffCallback);
            this.glide = glide;
        }

        @Override
        public WatchHistoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_watch_history, parent, false);
            return new WatchHistoryViewHolder(view);
        }

        @Override
        public void onBindViewHolder(WatchHistoryViewHolder holder, int position) {
            holder.bind(getItem(position));
        }

        final class WatchHistoryViewHolder extends RecyclerView.ViewHolder {
            private final PosterCardView poster;
            private final ProgressBar progressBar;
            private final TextView statusText;
            private WatchHistoryMapper.WatchHistoryItem item;

            WatchHistoryViewHolder(View root) {
                super(root);
                poster = root.findViewById(R.id.watch_history_poster);
                progressBar = root.findViewById(R.id.watch_history_progress);
                statusText = root.findViewById(R.id.watch_history_status);

                // Passes item.key as the type argument; the mapper fills key and type with the
                // same value.
                poster.setOnClickListener(v -> {
                    if (item != null) {
                        Navigator.openDetails(v.getContext(), item.key, item.id);
                    }
                });
                // Removal goes straight to the repository with no confirmation step.
                root.findViewById(R.id.watch_history_remove).setOnClickListener(v -> {
                    if (item != null) {
                        watchRepository.removeItem(item.type, item.id);
                    }
                });
            }

            /**
             * Stores the item for the click listeners, then binds the poster through
             * PosterCardView with the shared Glide manager. The status shows the watched label
             * when watched is true, and the in-progress label otherwise.
             */
            void bind(WatchHistoryMapper.WatchHistoryItem item) {
                this.item = item;
                poster.bind(item.media, glide);
                progressBar.setProgress(item.progress);
                statusText.setText(item.watched ? R.string.label_watched : R.string.label_in_progress);
            }
        }
    }
}
