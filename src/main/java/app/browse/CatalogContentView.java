/*
 * Shows a paged poster grid for a BrowseListLoader, together with a pulsing skeleton grid, a
 * load-more indicator, a retry button and an empty or offline state. bind() makes render() the
 * loader's listener. Each render sets the indicators and the state view, then submits a copy of
 * the items to the adapter. The submit's commit callback restores a pending scroll position and
 * posts a check that fetches the next page when the end is near; scrolling down makes the same
 * request. detach() removes the listener and returns the first visible position, which the next
 * bind() can take as its resume position.
 */
package app.browse;

import app.ui2.GridSpanUtils;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.RequestManager;
import com.zenledor.android.R;
import com.zenledor.android.core.ui.PosterCardView;
import com.zenledor.android.core.ui.StateView;

import java.util.ArrayList;

/** Katalog grid'i, skeleton va empty/error holatlari; {@link CatalogFragment} tomonidan ishlatiladi. */
public final class CatalogContentView {

    /**
     * Receives the tapped card's item; it is not called when the card has no item bound.
     */
    public interface PosterClickListener {
        void onPosterClick(PosterItem item);
    }

    private final RecyclerView gridView;
    private final RecyclerView skeletonView;
    private final SwipeRefreshLayout swipeRefreshLayout;
    private final StateView stateView;
    private final View loadingMoreView;
    private final View retryView;
    private final GridLayoutManager layoutManager;
    private final PosterAdapter adapter;
    /**
     * Pulses the skeleton grid's alpha between 1 and 0.45, 700 ms each way, reversing without end;
     * render() starts it only while LOADING, and both render() and detach() cancel it.
     */
    private final ObjectAnimator skeletonFade;

    /**
     * The source currently shown; null before bind() and after detach(), which is why every use
     * checks for null.
     */
    private BrowseListLoader loader;
    private Runnable boundCallback;
    private boolean actionEnabled;
    private Runnable emptyAction;
    /**
     * Adapter position to scroll to once enough items exist; -1 means nothing is pending.
     */
    private int pendingScroll = -1;

    public CatalogContentView(View root, RequestManager imageLoader,
            PosterClickListener clickListener) {
        gridView = root.findViewById(R.id.grid_view);
        skeletonView = root.findViewById(R.id.skeleton_view);
        swipeRefreshLayout = root.findViewById(R.id.swipe_refresh_layout);
        stateView = root.findViewById(R.id.state_view);
        loadingMoreView = root.findViewById(R.id.loading_more_view);
        retryView = root.findViewById(R.id.button_retry);
        retryView.setOnClickListener(this::onRetryClicked);

        // The skeleton grid uses the same column count, so placeholder cells line up with the real
        // posters.
        int spanCount = GridSpanUtils.computeColumnCount(root.getResources(), R.integer.catalog_grid_columns);
        layoutManager = new GridLayoutManager(root.getContext(), spanCount);
        adapter = new PosterAdapter(imageLoader, clickListener);
        gridView.setLayoutManager(layoutManager);
        gridView.setAdapter(adapter);
        gridView.setHasFixedSize(true);
        // Only downward scrolls with a bound loader ask for more. The trigger is
        // layoutManager.findLastVisibleItemPosition() reaching adapter.getItemCount() - 9; with 40 items, that is 31 or more.
        gridView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (dy > 0 && loader != null
                        && layoutManager.findLastVisibleItemPosition() >= adapter.getItemCount() - 9) {
                    loader.loadNextPage();
                }
            }
        });

        skeletonView.setLayoutManager(new GridLayoutManager(root.getContext(), spanCount));
        skeletonView.setAdapter(new SkeletonAdapter());
        skeletonFade = ObjectAnimator.ofFloat(skeletonView, View.ALPHA, 1f, 0.45f);
        skeletonFade.setDuration(700);
        skeletonFade.setRepeatMode(ValueAnimator.REVERSE);
        skeletonFade.setRepeatCount(ValueAnimator.INFINITE);

        swipeRefreshLayout.setColorSchemeResources(R.color.app_brand_red);
        swipeRefreshLayout.setProgressBackgroundColorSchemeResource(R.color.app_surface);
        swipeRefreshLayout.setOnRefreshListener(this::onRefresh);
    }

    /**
     * Retry appends with loadNextPage() rather than refreshing, so items already loaded are kept.
     */
    private void onRetryClicked(View view) {
        if (loader != null) {
            loader.loadNextPage();
        }
    }

    private void onRefresh() {
        // The swipe spinner is hidden at once; the rows shown after the reset come from whatever
        // states the loader reports to render().
        swipeRefreshLayout.setRefreshing(false);
        if (loader != null) {
            loader.reset();
        }
    }

    /**
     * This runs as the submitList commit callback, so adapter.getItemCount() already counts the new list. A
     * pending position of 25 with 20 items stays pending while pages load. It is dropped once the
     * state is READY without enough items.
     */
    private void onStateChanged(BrowseListLoader.LoadState state) {
        // Position 25 needs at least 26 items; when the count reaches 26, the grid jumps there and
        // the pending value is cleared.
        if (pendingScroll >= 0 && adapter.getItemCount() > pendingScroll) {
            layoutManager.scrollToPosition(pendingScroll);
            pendingScroll = -1;
        } else if (state == BrowseListLoader.LoadState.READY) {
            pendingScroll = -1;
        }
        // The check is posted rather than run here, so the visible-position test runs on a later
        // main-thread pass, after the committed list has had a chance to be laid out.
        gridView.post(this::loadMoreIfNeeded);
    }

    /**
     * Uses the same nine-item threshold as the scroll listener, so a list too short to fill the
     * screen keeps loading pages without the user scrolling.
     */
    private void loadMoreIfNeeded() {
        // Nothing loads while an append error stands. Otherwise every state change would retry in
        // a loop; the retry button handles that case. A check posted before the view was attached
        // can run before the loader's list reaches the adapter (an empty adapter would pass), so
        // it waits for the commit's own check.
        if (loader != null && !loader.isFailed() && adapter.getItemCount() == loader.getItems().size()
                && layoutManager.findLastVisibleItemPosition() >= adapter.getItemCount() - 9) {
            loader.loadNextPage();
        }
    }

    private void resetLoader() {
        if (loader != null) {
            loader.reset();
        }
    }

    /**
     * Called by the loader on every change, by bind() and by setActionEnabled(); a copy of the
     * items is submitted because ListAdapter ignores a submit of the list instance it already
     * holds.
     */
    private void render(BrowseListLoader source) {
        BrowseListLoader.LoadState state = source.getState();
        boolean loading = state == BrowseListLoader.LoadState.LOADING;
        skeletonView.setVisibility(loading ? View.VISIBLE : View.GONE);
        // The isStarted() check keeps repeated LOADING renders from restarting the pulse.
        if (loading && !skeletonFade.isStarted()) {
            skeletonFade.start();
        } else if (!loading) {
            skeletonFade.cancel();
            // Cancelling leaves the alpha wherever the pulse stopped, so it is restored to fully
            // opaque.
            skeletonView.setAlpha(1f);
        }
        loadingMoreView.setVisibility(source.isLoadingMore() ? View.VISIBLE : View.GONE);
        retryView.setVisibility(source.isFailed() ? View.VISIBLE : View.GONE);
        renderEmptyOrError(state);
        // The state is captured now, so the commit callback acts on the state of this render even
        // if a newer one arrives before the diff is applied.
        adapter.submitList(new ArrayList<>(source.getItems()), () -> onStateChanged(state));
        // Runs on every render, possibly before the submitted list is committed, so the callback
        // should read the loader, not the adapter.
        if (boundCallback != null) {
            boundCallback.run();
        }
    }

    private void renderEmptyOrError(BrowseListLoader.LoadState state) {
        if (state == BrowseListLoader.LoadState.EMPTY) {
            stateView.show(R.drawable.ic_empty_state,
                    stateView.getContext().getText(R.string.no_items_found),
                    stateView.getContext().getText(R.string.try_changing_filters));
            // The reset button appears only when the host has both enabled it and supplied an
            // action.
            if (actionEnabled && emptyAction != null) {
                stateView.setAction(R.string.reset_filters, R.drawable.ic_restart_24,
                        emptyAction);
            }
        } else if (state == BrowseListLoader.LoadState.ERROR) {
            // The offline state's retry resets the loader and starts from the first page, unlike
            // the retry button, which appends.
            stateView.showOffline(this::resetLoader);
        } else {
            stateView.hide();
        }
    }

    /**
     * The first call stores the view's original bottom margin in a tag, and each call sets base
     * plus extra, so insets don't pile up: with a base of 16 and extra 48 the margin is 64, and a
     * later call with 24 gives 40, not 88.
     */
    private static void addBottomMargin(View view, int extra) {
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        // Asl pastki margin tag'da saqlanadi, qo'shimcha qiymat unga qo'shiladi
        Object base = view.getTag(R.id.tag_base_margin_bottom);
        if (!(base instanceof Integer)) {
            base = lp.bottomMargin;
            view.setTag(R.id.tag_base_margin_bottom, base);
        }
        lp.bottomMargin = ((Integer) base) + extra;
        view.setLayoutParams(lp);
    }

    /** Loader'ga bog'lanadi va grid'ga ulaydi; oldingi loader listener'ini olib tashlaydi. */
    public void bind(BrowseListLoader sourceLoader, int resumePosition) {
        // The old loader is unhooked first, so its later changes cannot render over the new one.
        if (loader != null) {
            loader.setListener(null);
        }
        this.loader = sourceLoader;
        this.pendingScroll = resumePosition;
        sourceLoader.setListener(this::render);
        // An IDLE loader has never fetched, so reset() starts the first load; otherwise the
        // current items are rendered at once, and their commit applies the resume position.
        if (sourceLoader.getState() == BrowseListLoader.LoadState.IDLE) {
            sourceLoader.reset();
        } else {
            render(sourceLoader);
        }
    }

    /** Loaderni ajratadi va joriy scroll pozitsiyasini qaytaradi. */
    public int detach() {
        // Negative values from findFirstVisibleItemPosition() are clamped, so the saved position is never below 0.
        int first = Math.max(0, layoutManager.findFirstVisibleItemPosition());
        if (loader != null) {
            loader.setListener(null);
            loader = null;
        }
        // Stops the infinite pulse so it does not keep running on a view that is going away.
        skeletonFade.cancel();
        return first;
    }

    /**
     * Returns the adapter position of the last tapped card, or RecyclerView.NO_POSITION if no card
     * has been tapped.
     */
    public int getLastClickedPosition() {
        return adapter.lastClickedPosition;
    }

    public void scrollToTop() {
        gridView.smoothScrollToPosition(0);
    }

    /** Grid'ga pastki padding, holat view'lariga qo'shimcha pastki margin beradi. */
    public void applyBottomInset(int gridBottomPadding, int stateBottomMargin) {
        // Only the bottom padding is replaced; the other three sides keep their current values.
        gridView.setPadding(gridView.getPaddingLeft(), gridView.getPaddingTop(),
                gridView.getPaddingRight(), gridBottomPadding);
        addBottomMargin(loadingMoreView, stateBottomMargin);
        addBottomMargin(retryView, stateBottomMargin);
        addBottomMargin(stateView, stateBottomMargin);
    }

    /** Empty holatdagi tugmani (filterni tozalash) yoqadi yoki o'chiradi. */
    public void setActionEnabled(boolean enabled) {
        // Re-renders at once so the empty state's reset button appears or disappears without
        // waiting for a loader change.
        this.actionEnabled = enabled;
        if (loader != null) {
            render(loader);
        }
    }

    public void setBoundCallback(Runnable callback) {
        this.boundCallback = callback;
    }

    public void setEmptyAction(Runnable action) {
        this.emptyAction = action;
    }

    /**
     * Diffs submitted lists with DIFF_CALLBACK and records the position of the last tapped card
     * for getLastClickedPosition().
     */
    private static final class PosterAdapter extends ListAdapter<PosterItem, PosterAdapter.PosterViewHolder> {
        private final RequestManager imageLoader;
        private final PosterClickListener clickListener;
        int lastClickedPosition = RecyclerView.NO_POSITION;

        PosterAdapter(RequestManager imageLoader, PosterClickListener clickListener) {
            super(DIFF_CALLBACK);
            this.imageLoader = imageLoader;
            this.clickListener = clickListener;
        }

        @Override
        public PosterViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            PosterCardView card = (PosterCardView) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_poster_card, parent, false);
            PosterViewHolder ph = new PosterViewHolder(card);
            // One click listener is set per holder when it is created; the item is read from the
            // card at click time, so a recycled holder reports the item it currently shows.
            card.setOnClickListener(v -> onItemClicked(card, ph, v));
            return ph;
        }

        private void onItemClicked(PosterCardView card, PosterViewHolder holder, View v) {
            PosterItem item = card.getItem();
            if (item != null) {
                // getBindingAdapterPosition() can be NO_POSITION if the holder is being removed,
                // and that value is stored as is.
                lastClickedPosition = holder.getBindingAdapterPosition();
                clickListener.onPosterClick(item);
            }
        }

        @Override
        public void onBindViewHolder(PosterViewHolder holder, int position) {
            bindItem(holder, position);
        }

        public void bindItem(PosterViewHolder holder, int position) {
            ((PosterCardView) holder.itemView).bind(getItem(position), imageLoader);
        }

        static final class PosterViewHolder extends RecyclerView.ViewHolder {
            PosterViewHolder(View itemView) {
                super(itemView);
            }
        }
    }

    /**
     * Always supplies twelve placeholder cells with nothing to bind; they are shown only while the
     * loader is LOADING.
     */
    private static final class SkeletonAdapter extends RecyclerView.Adapter {
        private static final int SKELETON_COUNT = 12;

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_poster_card_skeleton, parent, false);
            return new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        }

        @Override
        public int getItemCount() {
            return SKELETON_COUNT;
        }
    }

    /**
     * Two posters count as the same item only when both id and type match, so equal ids of
     * different types stay separate rows; changed contents are detected with equals().
     */
    private static final DiffUtil.ItemCallback<PosterItem> DIFF_CALLBACK =
            new DiffUtil.ItemCallback<PosterItem>() {
                @Override
                public boolean areContentsTheSame(PosterItem oldItem,
                        PosterItem newItem) {
                    return oldItem.equals(newItem);
                }

                @Override
                public boolean areItemsTheSame(PosterItem oldItem,
                        PosterItem newItem) {
                    return oldItem.id.equals(newItem.id) && oldItem.type.equals(newItem.type);
                }
            };
}
