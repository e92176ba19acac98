/*
 * Keeps the affiliate screen's data as LiveData for the UI. There are three calls that fetch an
 * AffiliateResponse: load, refresh and join. Each success goes through applyResponse, which resets
 * commission paging and, for a dashboard, starts loading page 1. Every change republishes a fresh
 * UiState built from the current fields. Two busy flags drop repeat calls. A generation counter
 * discards page answers that arrive after a newer response.
 */
package com.zenledor.android.feature.affiliate;

import app.network.ApiCallback;
import app.network.LoadError;

import data.AffiliateRepository;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.zenledor.android.network.model.affiliate.AffiliateResponse;
import com.zenledor.android.network.model.affiliate.CommissionPage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import container.AppContainer;

public class AffiliateViewModel extends ViewModel {

    /**
     * The affiliate state is mapped from the response inside the constructor, so a null response
     * yields the HIDDEN state.
     */
    public static final class UiState {
        public final boolean refreshing;
        public final boolean failed;
        public final AffiliateResponse response;
        public final AffiliateState state;
        public final List<CommissionPage.Item> items;
        public final boolean hasMore;
        public final boolean loadingMore;
        public final String message;

        UiState(
                boolean refreshing,
                boolean failed,
                AffiliateResponse response,
                List<CommissionPage.Item> items,
                boolean hasMore,
                boolean loadingMore,
                String message
        ) {
            this.refreshing = refreshing;
            this.failed = failed;
            this.response = response;
            this.state = AffiliateStateMapper.fromResponse(response);
            this.items = items;
            this.hasMore = hasMore;
            this.loadingMore = loadingMore;
            this.message = message;
        }
    }

    private final AffiliateRepository repository = AppContainer.getInstance().getAffiliateRepository();
    /**
     * The first published state reports refreshing before any request is made.
     */
    private final MutableLiveData<UiState> state =
            new MutableLiveData<>(new UiState(true, false, null, Collections.<CommissionPage.Item>emptyList(), false, false, null));
    private final List<CommissionPage.Item> commissionItems = new ArrayList<>();

    private AffiliateResponse response;
    private int pageNumber;
    private boolean hasMore;
    /**
     * Shared by loadResponse and loadNextPage, so each blocks the other while running; it is
     * published as loadingMore.
     */
    private boolean loadingPage;
    /**
     * Incremented each time a response is applied, so page callbacks from before that can tell
     * they are stale.
     */
    private int pageGeneration;
    private boolean loadingRefresh;
    private boolean refreshFailed;

    public LiveData<UiState> getState() {
        return state;
    }

    public void loadResponse() {
        if (loadingPage) {
            return;
        }
        loadingPage = true;
        publishState(null);
        repository.load(new ApiCallback<AffiliateResponse>() {
            @Override
            public void onSuccess(AffiliateResponse result) {
                loadingPage = false;
                applyResponse(result);
                // After a successful load or join, the shared profile cache is invalidated so it
                // reloads.
                AppContainer.getInstance().getProfileCache().invalidate();
            }

            @Override
            public void onError(LoadError error) {
                loadingPage = false;
                // Only server-message errors pass their text on; other errors publish an empty
                // string, so a non-null message marks a failed load.
                String message = error.getType() == LoadError.ErrorType.SERVER_MESSAGE
                        ? error.getMessage()
                        : null;
                publishState(message == null ? "" : message);
            }
        });
    }

    public void refreshResponse() {
        if (loadingRefresh) {
            return;
        }
        loadingRefresh = true;
        publishState(null);
        repository.refresh(new ApiCallback<AffiliateResponse>() {
            @Override
            public void onSuccess(AffiliateResponse result) {
                loadingRefresh = false;
                refreshFailed = false;
                applyResponse(result);
            }

            @Override
            public void onError(LoadError error) {
                loadingRefresh = false;
                refreshFailed = true;
                // With no earlier response, the error text is dropped, and refreshFailed makes the
                // state report failed instead.
                publishState(response != null && error.getType() == LoadError.ErrorType.SERVER_MESSAGE
                        ? error.getMessage()
                        : null);
            }
        });
    }

    /** Joins the program from the landing page; the answer replaces the response like a refresh. */
    public void submitApplication() {
        if (loadingRefresh) {
            return;
        }
        loadingRefresh = true;
        publishState(null);
        repository.join(new ApiCallback<AffiliateResponse>() {
            @Override
            public void onSuccess(AffiliateResponse result) {
                loadingRefresh = false;
                refreshFailed = false;
                applyResponse(result);
                AppContainer.getInstance().getProfileCache().invalidate();
            }

            @Override
            public void onError(LoadError error) {
                loadingRefresh = false;
                // A failed join leaves refreshFailed unchanged and reports an empty message unless
                // the server sent text.
                publishState(error.getType() == LoadError.ErrorType.SERVER_MESSAGE ? error.getMessage() : "");
            }
        });
    }

    public void loadNextPage() {
        if (loadingPage) {
            return;
        }
        loadingPage = true;
        int nextPage = pageNumber + 1;
        // Captured so this request's answer can be ignored if a new response is applied while it
        // is in flight.
        final int generation = pageGeneration;
        repository.loadPage(nextPage, new ApiCallback<CommissionPage>() {
            @Override
            public void onSuccess(CommissionPage result) {
                // A stale answer leaves loadingPage alone, because applyResponse has already
                // cleared it.
                if (generation != pageGeneration) {
                    return;
                }
                loadingPage = false;
                pageNumber = nextPage;
                // A null item list counts as an empty page, but the page number still advances.
                if (result.items != null) {
                    commissionItems.addAll(result.items);
                }
                hasMore = result.hasMore;
                publishState(null);
            }

            @Override
            public void onError(LoadError error) {
                if (generation != pageGeneration) {
                    return;
                }
                loadingPage = false;
                // On error the page number stays the same, so the next call asks for the same page
                // again.
                publishState(null);
            }
        });
    }

    public void republish() {
        publishState(null);
    }

    private void applyResponse(AffiliateResponse value) {
        response = value;
        // The generation goes up before paging is reset, so any request still in flight from the
        // old response is discarded.
        pageGeneration++;
        // Cleared here so the loadNextPage call below is not blocked by an unfinished page or
        // load.
        loadingPage = false;
        commissionItems.clear();
        pageNumber = 0;
        hasMore = false;
        publishState(null);
        // Only a dashboard starts paging: pageNumber was just set to 0, so this requests page 1.
        if (AffiliateStateMapper.fromResponse(value).pageKind == AffiliateState.PageKind.DASHBOARD) {
            loadNextPage();
        }
    }

    private void publishState(String message) {
        // refreshing and failed are shown only while no response exists. The item list is a new
        // copy holding the same objects, so later appends do not change a state already published,
        // and the adapter's reference check still sees earlier items as unchanged.
        state.setValue(new UiState(
                loadingRefresh && response == null,
                refreshFailed && response == null,
                response,
                new ArrayList<CommissionPage.Item>(commissionItems),
                hasMore,
                loadingPage,
                message
        ));
    }
}
