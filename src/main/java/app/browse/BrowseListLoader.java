package app.browse;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import retrofit2.Call;
import app.network.ApiCallback;
import app.network.LoadError;

import com.zenledor.android.models.home_content.Video;
import com.zenledor.android.network.model.catalog.BrowsePage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Carrega itens sob demanda a partir de um {@link PageSource} (que
 * devolve uma página {@link BrowsePage} de vídeos). Mapeia cada vídeo
 * para um {@link PosterItem} via {@link VideoMapper} e mantém o
 * estado da paginação ({@link #getState()}, {@link #getTotal()},
 * {@link #isLoadingMore()}).
 *
 * <p>Reset incrementa um {@code requestId}: respostas atrasadas de uma
 * geração anterior são descartadas (não tocam em items/page/state),
 * e o callback de erro re-verifica o id antes de notificar. A página
 * pendente é cancelada via {@link Call#cancel()}.
 */
public final class BrowseListLoader {

    public interface LoadListener {
        void onChanged(BrowseListLoader loader);
    }

    /** Estados do ciclo de carregamento. */
    public enum LoadState { IDLE, LOADING, READY, EMPTY, ERROR }

    public interface PageSource {
        @NonNull Call load(int page, @NonNull ApiCallback<BrowsePage> callback);
    }

    private final PageSource pageSource;
    private final VideoMapper mapper;
    private final List<PosterItem> items = new ArrayList<>();

    private int page;
    /**
     * -1 means the total is not known yet. It is set only from a successful first page, and
     * reset() puts it back to -1.
     */
    private int total = -1;
    private boolean hasMore;
    private boolean loadingMore;
    private boolean failed;
    private LoadState state = LoadState.IDLE;

    private Call call;
    private int requestId;
    private LoadListener listener;

    public BrowseListLoader(@NonNull PageSource pageSource, @NonNull VideoMapper mapper) {
        this.pageSource = pageSource;
        this.mapper = mapper;
    }

    public void cancel() {
        if (call != null) {
            call.cancel();
            call = null;
        }
    }

    @NonNull
    public List<PosterItem> getItems() {
        return Collections.unmodifiableList(items);
    }

    /** Se já há um "load more" em andamento. */
    public boolean isLoadingMore() {
        return loadingMore;
    }

    /** Se a última página de paginação falhou. */
    public boolean isFailed() {
        return failed;
    }

    @NonNull
    public LoadState getState() {
        return state;
    }

    public void reset() {
        cancel();
        // The generation is bumped before the next request starts. A callback from an older
        // request that was not cancelled then sees a different id and returns without touching the
        // list.
        requestId++;
        items.clear();
        page = 0;
        total = -1;
        hasMore = false;
        loadingMore = false;
        failed = false;
        // LOADING is dispatched with the list already empty, so the listener never shows old items
        // for the new query.
        state = LoadState.LOADING;
        dispatchChange();
        requestPage(1);
    }

    public void setListener(@Nullable LoadListener listener) {
        this.listener = listener;
    }

    public int getTotal() {
        return total;
    }

    public void loadNextPage() {
        // Works only from READY, with more pages and nothing in flight. A failed later page keeps
        // READY, so calling again retries that same page.
        if (state != LoadState.READY || !hasMore || loadingMore) return;
        loadingMore = true;
        failed = false;
        dispatchChange();
        requestPage(page + 1);
    }

    /** Mutações de estado cruzam {@link #requestId}: respostas atrasadas de uma geração anterior são descartadas. */
    private void requestPage(final int pageNumber) {
        // This is the generation the request belongs to. It is compared in both callbacks.
        final int id = requestId;
        call = pageSource.load(pageNumber, new ApiCallback<BrowsePage>() {
            @Override
            public void onError(@NonNull LoadError error) {
                // Descarta resposta obsoleta de uma geração anterior (não cancelada).
                if (id != requestId) return;
                call = null;
                loadingMore = false;
                // Only a first-page failure turns the whole list into ERROR. A later page failure
                // keeps the items and only sets failed.
                if (pageNumber == 1) {
                    state = LoadState.ERROR;
                } else {
                    failed = true;
                }
                dispatchChange();
            }

            @Override
            public void onSuccess(@NonNull BrowsePage result) {
                if (id != requestId) return;
                call = null;
                // The page advances only on success, so a retry after failure asks for the same
                // page number again.
                page = pageNumber;
                hasMore = result.hasMore();
                loadingMore = false;
                if (pageNumber == 1) {
                    total = result.getTotal();
                }
                for (Video video : result.getItems()) {
                    items.add(mapper.toVideoCard(video));
                }
                // EMPTY only when nothing has been loaded at all. A later page with no items keeps
                // READY.
                state = items.isEmpty() ? LoadState.EMPTY : LoadState.READY;
                dispatchChange();
            }
        });
    }

    private void dispatchChange() {
        // The listener is read once, so a listener change made during the callback does not affect
        // this dispatch.
        LoadListener current = listener;
        if (current != null) {
            current.onChanged(this);
        }
    }
}
