/*
 * Shows the idle-state sections. The history list must exist in the layout; the recent and
 * trending lists are optional. When either optional list is missing, update puts every section
 * into the history list. Otherwise each section goes to its own list, and lists with no rows are
 * hidden. Visibility for the whole block goes through container.
 */
package com.zenledor.android.feature.search;

import app.browse.PosterItem;
import app.ui2.DividerDecoration;

import android.app.Activity;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestManager;
import com.zenledor.android.R;

import java.util.List;

/** Shows the history, trending and recent sections, each in its own list where the
 *  layout has one. */
final class SearchSections {
    private final View container;
    private final RecyclerView historyList;
    private final RecyclerView recentList;
    private final RecyclerView trendingList;
    private final SearchAdapter historyAdapter;
    private final SearchAdapter recentAdapter;
    private final SearchAdapter trendingAdapter;

    SearchSections(Activity activity, SearchAdapter.Listener listener, RequestManager imageLoader) {
        historyList = activity.findViewById(R.id.section_history);
        recentList = activity.findViewById(R.id.section_recent);
        trendingList = activity.findViewById(R.id.section_trending);
        View masterContainer = activity.findViewById(R.id.search_sections);
        // Without a search_sections container, showing and hiding acts on the history list alone.
        container = masterContainer == null ? historyList : masterContainer;

        historyAdapter = createAdapter(activity, historyList, listener, imageLoader);
        // Only the history list gets a divider.
        historyList.addItemDecoration(new DividerDecoration(activity, 1));
        recentAdapter = recentList == null ? null
                : createAdapter(activity, recentList, listener, imageLoader);
        trendingAdapter = trendingList == null ? null
                : createAdapter(activity, trendingList, listener, imageLoader);
    }

    private static SearchAdapter createAdapter(Activity activity, RecyclerView list,
                                               SearchAdapter.Listener listener, RequestManager imageLoader) {
        SearchAdapter sectionAdapter = new SearchAdapter(listener, imageLoader);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(sectionAdapter);
        return sectionAdapter;
    }

    void setContainerVisible(boolean visible) {
        container.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    void update(List<String> history, List<PosterItem> trending, List<PosterItem> recent) {
        // Separate lists are used only when both optional lists exist.
        if (recentAdapter == null || trendingAdapter == null) {
            // Without separate lists, all sections share the history list.
            historyAdapter.submitList(
                    SearchItems.buildItems(history, trending, recent));
            return;
        }
        SearchItems.Sections sections = SearchItems.buildSections(history, trending, recent);
        bindList(historyList, historyAdapter, sections.history);
        bindList(recentList, recentAdapter, sections.recent);
        bindList(trendingList, trendingAdapter, sections.trending);
    }

    private static void bindList(RecyclerView list, SearchAdapter adapter,
                                 List<SearchItems.Item> items) {
        // A section with no rows hides its list entirely.
        list.setVisibility(items.isEmpty() ? View.GONE : View.VISIBLE);
        adapter.submitList(items);
    }

}
