/*
 * Holds the support chat screen's state. It loads pages of support items from the repository into
 * a MessageStore and queues outgoing messages there as pending drafts, which are then uploaded.
 * When a draft has an image, the attachment is first prepared on one background thread and the
 * result is posted back to the UI thread. Every change ends in publishState, which builds a new
 * SupportUiState from the store's rows and the four flags. LiveData.setValue needs the main
 * thread, which is why the attachment path posts back before it touches the store or publishes.
 */
package com.zenledor.android.feature.support;

import data.MediaFiles;
import data.SupportRepository;

import app.util.UiThread;

import android.app.Application;
import android.net.Uri;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import app.network.ApiCallback;
import app.network.LoadError;

import com.zenledor.android.network.model.support.SupportItem;
import com.zenledor.android.network.model.support.SupportPage;
import com.zenledor.android.network.model.support.SupportSendResponse;

import container.AppContainer;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Support screen state owner; data is held by {@link MessageStore}.
 */
public class SupportViewModel extends AndroidViewModel {
    private final SupportRepository repository;
    /**
     * Holds the loaded items and the pending drafts. Its buildRows output is the item list of
     * every state published.
     */
    private final MessageStore cache = new MessageStore();
    /**
     * A single thread prepares attachments one at a time off the UI thread. It is shut down in
     * onCleared.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * The seed state has an empty list and initialLoading set to true, so the screen starts out
     * showing loading.
     */
    private final MutableLiveData<SupportUiState> stateLiveData =
            new MutableLiveData<>(new SupportUiState(
                    Collections.emptyList(), true, false, false, null));

    /**
     * Guards against duplicate first-page requests. It is cleared in both callbacks, so a call
     * after an error can try again.
     */
    private boolean initialLoadStarted;
    /**
     * Set by the first successful page and never cleared. It gates loadNextPage and the error
     * fields of the state.
     */
    private boolean loaded;
    private boolean loadingMore;
    private boolean failed;

    public SupportViewModel(Application application) {
        super(application);
        repository = AppContainer.getInstance().getSupportRepository();
    }

    public LiveData<SupportUiState> getState() {
        return stateLiveData;
    }

    public void loadFirstPage() {
        // A second call while the first fetch is in flight returns here without doing anything.
        if (initialLoadStarted) return;
        initialLoadStarted = true;
        publishState(null);
        repository.fetchPage(null, new ApiCallback<SupportPage>() {
            @Override
            public void onSuccess(SupportPage result) {
                initialLoadStarted = false;
                loaded = true;
                failed = false;
                List<SupportItem> items = result.items;
                // A null item list is stored as an empty list, so the hasMore flag is still
                // recorded.
                cache.addItems(items == null ? Collections.emptyList() : items,
                        result.hasMore);
                publishState(null);
                // After merging, the newest support id in the store is passed back to the
                // repository.
                repository.updateLastId(cache.lastSupportId());
            }

            @Override
            public void onError(LoadError error) {
                initialLoadStarted = false;
                failed = true;
                // A message is shown only when content is already on screen. Before the first
                // success, the error shows through the failed && !loaded flag instead.
                publishState(loaded ? error.getMessage() : null);
            }
        });
    }

    public boolean queueMessage(String text, Uri pickedImage) {
        MessageStore.PendingMessage draft = cache.enqueue(
                text, pickedImage == null ? null : pickedImage.toString());
        // A null from enqueue means the store rejected the draft. In that case false is returned
        // and nothing is sent.
        if (draft == null) return false;
        publishState(null);
        submitDraft(draft);
        return true;
    }

    public void retryDraft(long localId) {
        MessageStore.PendingMessage draft = cache.retryPending(localId);
        if (draft == null) return;
        publishState(null);
        submitDraft(draft);
    }

    public void loadNextPage() {
        // Needs the first page loaded, more pages available and no request already running.
        // oldestId serves as the paging cursor.
        if (loadingMore || !cache.hasMore() || !loaded) return;
        loadingMore = true;
        publishState(null);
        repository.fetchPage(cache.oldestId(), new ApiCallback<SupportPage>() {
            @Override
            public void onSuccess(SupportPage result) {
                loadingMore = false;
                List<SupportItem> items = result.items;
                cache.addItems(items == null ? Collections.emptyList() : items,
                        result.hasMore);
                publishState(null);
                repository.updateLastId(cache.lastSupportId());
            }

            @Override
            public void onError(LoadError error) {
                loadingMore = false;
                // A failed next page only clears the flag, so a later call can request the same
                // page again.
                publishState(null);
            }
        });
    }

    public void refresh() {
        publishState(null);
    }

    @Override
    protected void onCleared() {
        executor.shutdown();
    }

    private void submitDraft(MessageStore.PendingMessage draft) {
        // A text-only draft is uploaded straight away. A draft with an image is prepared on the
        // executor first.
        if (draft.imageUrl == null) {
            uploadMessage(draft, null);
            return;
        }
        executor.execute(() -> prepareAttachment(draft));
    }

    private void prepareAttachment(MessageStore.PendingMessage draft) {
        File preparedFile = MediaFiles.prepare(
                getApplication(), Uri.parse(draft.imageUrl));
        UiThread.post(() -> onAttachmentPrepared(preparedFile, draft));
    }

    private void onAttachmentPrepared(File preparedFile, MessageStore.PendingMessage draft) {
        // If preparation yields no file, the draft is marked failed. retryDraft can send it again
        // later.
        if (preparedFile == null) {
            cache.markFailed(draft.id);
            publishState(null);
            return;
        }
        uploadMessage(draft, preparedFile);
    }

    private void uploadMessage(MessageStore.PendingMessage draft, File preparedFile) {
        repository.sendMessage(draft.text, preparedFile,
                new ApiCallback<SupportSendResponse>() {
                    @Override
                    public void onSuccess(SupportSendResponse response) {
                        // The prepared file is deleted on both success and error. deleteFile
                        // ignores null, which covers text-only drafts.
                        deleteFile(preparedFile);
                        // A success response with no item is treated as a failed send.
                        if (response.item == null) {
                            cache.markFailed(draft.id);
                        } else {
                            cache.replacePending(draft.id, response.item);
                        }
                        publishState(null);
                    }

                    @Override
                    public void onError(LoadError error) {
                        deleteFile(preparedFile);
                        cache.markFailed(draft.id);
                        // Only errors of type SERVER_MESSAGE put their text into the state.
                        publishState(error.getType() == LoadError.ErrorType.SERVER_MESSAGE
                                ? error.getMessage() : null);
                    }
                });
    }

    private void publishState(String errorMessage) {
        // For example, with loaded true and loadingMore true, the state has initialLoading false,
        // pageLoading false and loadingMore true.
        stateLiveData.setValue(new SupportUiState(
                cache.buildRows(),
                initialLoadStarted && !loaded,
                failed && !loaded,
                loadingMore,
                errorMessage));
    }

    private static void deleteFile(File file) {
        // If the file cannot be deleted now, it is marked for deletion when the VM exits.
        if (file != null && !file.delete()) file.deleteOnExit();
    }

    /** Immutable state of the support screen. */
    public static final class SupportUiState {
        public final List items;
        public final boolean initialLoading;
        public final boolean pageLoading;
        public final boolean loadingMore;
        public final String errorMessage;

        SupportUiState(List items, boolean initialLoading, boolean pageLoading,
                       boolean loadingMore, String errorMessage) {
            this.items = items;
            this.initialLoading = initialLoading;
            this.pageLoading = pageLoading;
            this.loadingMore = loadingMore;
            this.errorMessage = errorMessage;
        }
    }
}
