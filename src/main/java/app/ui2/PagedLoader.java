/*
 * Loads a RecyclerView list one page at a time through a caller-supplied fetcher. It adds results
 * to a shared list and switches between progress, empty, offline and content views. refresh starts
 * again at page 1, and loadMore asks for the next page when a scroll stops at the bottom. The
 * flags page, loading and endReached keep requests to one at a time and stop paging once a page
 * comes back empty. On failure, the flags are reset so the same page can be asked for again.
 */
package app.ui2;

import com.zenledor.android.R;
import app.network.ApiCallback;
import app.network.LoadError;
import retrofit2.Call;
import app.util.NetworkUtil;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zenledor.android.core.ui.StateView;

import java.util.List;

public class PagedLoader {

    private final PageFetcher fetcher;
    /**
     * The caller owns this list and its adapter; the loader clears and appends to it directly and
     * then notifies the adapter.
     */
    private final List items;
    private final RecyclerView.Adapter adapter;
    private final Views views;
    private final boolean pagingEnabled;

    /**
     * One-based; set to 1 by refresh and raised before each loadMore request.
     */
    private int page = 1;
    private boolean loading;
    private boolean endReached;
    /**
     * Shown as the empty-state text when the first page returns nothing, so a search screen can
     * say what found no results.
     */
    private String query;
    /**
     * Kept so that refresh and cancelRequest can cancel the call in flight.
     */
    private Call request;

    public PagedLoader(Views views, List items, RecyclerView.Adapter adapter, PageFetcher fetcher, boolean pagingEnabled) {
        this.views = views;
        this.items = items;
        this.adapter = adapter;
        this.fetcher = fetcher;
        this.pagingEnabled = pagingEnabled;
        if (views.refreshLayout != null)
            views.refreshLayout.setOnRefreshListener(this::refresh);
        if (pagingEnabled)
            views.recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    // Fires when scrolling settles and the list cannot move further down;
                    // loadMore's own guards drop repeated calls.
                    if (!recyclerView.canScrollVertically(1))
                        loadMore();
                }
            });
    }

    private void loadPage() {
        loading = true;
        // Captured so each callback knows which page it belongs to even if page changes while the
        // request runs.
        int currentPage = page;
        request = fetcher.fetch(currentPage, new ApiCallback() {
            @Override
            public void onSuccess(Object response) {
                onPageLoaded((List) response);
            }

            @Override
            public void onError(LoadError error) {
                loading = false;
                hideLoading();
                // Only a failed first page shows an error; a failed later page lowers page again
                // so the next loadMore asks for the same page.
                if (currentPage == 1) {
                    showErrorOrRetry(views.recyclerView.getContext().getString(R.string.paged_list_failed));
                } else {
                    page--;
                }
            }

            public void onPageLoaded(List response) {
                loading = false;
                hideLoading();
                // An empty page ends paging, and with paging off the first response is the whole
                // list.
                if (response.isEmpty() || !pagingEnabled)
                    endReached = true;
                items.addAll(response);
                adapter.notifyDataSetChanged();

                if (currentPage == 1) {
                    // items is checked after appending, so an empty first page shows the empty
                    // state, with the query text when one is set.
                    if (items.isEmpty())
                        showErrorMessage(query);
                    else {
                        views.stateView.setVisibility(View.GONE);
                        views.recyclerView.setVisibility(View.VISIBLE);
                        // The list is revealed with its layout animation only on the first page;
                        // later pages just extend it.
                        views.recyclerView.scheduleLayoutAnimation();
                    }
                }
            }
        });
    }

    private void showErrorMessage(String text) {
        boolean usesStateView = views.stateView instanceof StateView;
        hideLoading();
        if (usesStateView) {
            StateView stateView = (StateView) views.stateView;
            // With a StateView the default empty text is used when no query is set; otherwise the
            // plain state view is shown and messageView is updated only when both it and the text
            // exist.
            stateView.show(R.drawable.ic_empty_state_028d, text != null ? text : stateView.getContext().getString(R.string.paged_list_empty), null);
        } else {
            if (text != null && views.messageView != null)
                views.messageView.setText(text);
            views.stateView.setVisibility(View.VISIBLE);
        }
    }

    private void showErrorOrRetry(String text) {
        if (views.stateView instanceof StateView) {
            // A StateView shows its offline screen and offers refresh as the retry, so the text is
            // used only by the plain state view.
            hideLoading();
            ((StateView) views.stateView).showOffline(this::refresh);
            return;
        }
        showErrorMessage(text);
    }

    private void hideLoading() {
        if (views.refreshLayout != null) {
            views.refreshLayout.setRefreshing(false);
        }
        if (views.footerView != null) {
            views.footerView.setVisibility(View.GONE);
        }
        if (views.progressView != null && views.progressView.getVisibility() == View.VISIBLE) {
            // Fades out over 600 ms, then hides and clears the listener so later animations of
            // this view don't run it again.
            views.progressView.animate().alpha(0).setDuration(600).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    views.progressView.setVisibility(View.GONE);
                    views.progressView.animate().setListener(null);
                }
            });
        }
    }

    public void cancelRequest() {
        if (request != null) {
            request.cancel();
        }
    }

    public void loadMore() {
        // An empty list means the first page has not loaded, so only refresh can start loading.
        if (pagingEnabled && !loading && !endReached && !items.isEmpty()) {
            page++;
            if (views.footerView != null)
                views.footerView.setVisibility(View.VISIBLE);
            loadPage();
        }
    }

    public void refresh() {
        // The old request is cancelled before the list is cleared, so a late answer is not
        // appended to the new list.
        if (request != null)
            request.cancel();
        page = 1;
        endReached = false;
        loading = false;
        items.clear();
        adapter.notifyDataSetChanged();
        views.stateView.setVisibility(View.GONE);

        // With no network the offline or error state is shown and nothing is fetched.
        if (!NetworkUtil.isNetworkConnected(views.recyclerView.getContext())) {
            showErrorOrRetry(views.recyclerView.getContext().getString(R.string.login_needed_for_action));
            return;
        }
        // The centre progress view is skipped while the swipe-to-refresh spinner is already
        // showing.
        if (views.progressView != null && (views.refreshLayout == null || !views.refreshLayout.isRefreshing())) {
            views.progressView.setAlpha(1);
            views.progressView.setVisibility(View.VISIBLE);
        }
        loadPage();
    }

    /**
     * Returns this so the call can be chained; it takes effect on the next empty first page.
     */
    public PagedLoader setQuery(String query) {
        this.query = query;
        return this;
    }

    /**
     * Implementations start the request for the given one-based page and report through the
     * callback; onSuccess must deliver a List.
     */
    public interface PageFetcher {
        Call fetch(int page, ApiCallback cb);
    }

    /**
     * recyclerView and stateView are used without null checks and must be given; refreshLayout,
     * progressView, messageView and footerView may be null.
     */
    public static final class Views {
        final RecyclerView recyclerView;
        final SwipeRefreshLayout refreshLayout;
        final View progressView;
        final View stateView;
        final TextView messageView;
        final View footerView;

        public Views(RecyclerView recyclerView, SwipeRefreshLayout refreshLayout, View progressView, View stateView, TextView messageView, View footerView) {
            this.recyclerView = recyclerView;
            this.refreshLayout = refreshLayout;
            this.progressView = progressView;
            this.stateView = stateView;
            this.messageView = messageView;
            this.footerView = footerView;
        }
    }
}
