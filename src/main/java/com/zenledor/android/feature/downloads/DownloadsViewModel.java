/*
 * Exposes the downloads list to the screen as one LiveData of DownloadsUiState. The mediator
 * watches the stored list, and each list change, filter change or query change calls refresh.
 * refresh groups the latest list by season, applies the current filter and query, and publishes
 * the visible items together with the full grouped list.
 */
package com.zenledor.android.feature.downloads;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.MediatorLiveData;

import app.download2.DownloadEntity;

import java.util.Collections;
import java.util.List;

import container.AppContainer;

public class DownloadsViewModel extends ViewModel {
    private final LiveData downloadsLiveData;

    private final MediatorLiveData resultLiveData;

    private String query = "";

    /**
     * Reads the source's latest value instead of the changed list, so filter and query changes
     * work on the same data; a null value counts as an empty list.
     */
    private void refresh() {
        List all = downloadsLiveData.getValue() == null
                ? Collections.emptyList()
                : DownloadOrdering.groupBySeries((List) downloadsLiveData.getValue());
        resultLiveData.setValue(new DownloadsUiState(
                DownloadFilters.filter(all, filterType, query), all.isEmpty(), all));
    }

    public void setQuery(String query) {
        // A null query is stored as empty, which filter treats as no text restriction.
        this.query = query == null ? "" : query;
        refresh();
    }

    private void onDownloadsChanged(List parts) {
        refresh();
    }

    private DownloadFilters.DownloadFilter filterType = DownloadFilters.DownloadFilter.ALL;

    public static final class DownloadsUiState {
        public final List items;

        public final boolean empty;

        public final List<DownloadEntity> all;

        DownloadsUiState(List items, boolean empty, List all) {
            this.items = items;
            this.all = all;
            this.empty = empty;
        }
    }

    public void setFilter(DownloadFilters.DownloadFilter f) {
        filterType = f;
        refresh();
    }

    public String getQuery() {
        return query;
    }

    public LiveData<DownloadsUiState> getResults() {
        return resultLiveData;
    }

    public DownloadFilters.DownloadFilter getFilter() {
        return filterType;
    }

    public DownloadsViewModel() {
        downloadsLiveData = AppContainer.getInstance().getDownloadManager().getAllLiveData();
        resultLiveData = new MediatorLiveData();
        resultLiveData.addSource(downloadsLiveData, parts -> onDownloadsChanged((List) parts));
    }
}
