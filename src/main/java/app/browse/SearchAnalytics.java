package app.browse;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zenledor.android.core.analytics.AnalyticsEvents;
import com.zenledor.android.feature.search.SearchActivity;

import java.util.List;

/** Analytics da navegação e da busca.
 * Concentra tanto o envio dos eventos (busca, clique em resultado e
 * abertura de seção) quanto o formato compacto das chaves dos filtros
 * aplicados.
 *
 * <p>A deduplicação do evento de busca usa {@link #lastQuery}, preenchida
 * somente após um resultado definitivo.
 */
public final class SearchAnalytics {
    /**
     * Dedup state belongs to this instance. It is written only once results are READY or EMPTY.
     */
    @Nullable private String lastQuery;

    /** Chaves de query dos filtros, sem a string pesquisada, cortadas em 64 caracteres. */
    @NonNull
    static String summarizeQuery(@NonNull BrowseQuery query) {
        StringBuilder builder = new StringBuilder();
        for (String[] pair : query.toQueryPairs()) {
            if ("q".equals(pair[0])) continue; // a string digitada já vai à parte no evento de busca
            if (builder.length() > 0) builder.append('&');
            builder.append(pair[0]).append('=').append(pair[1]);
        }
        // The cut is at a fixed 64 characters and can split a pair in the middle of a value.
        return builder.length() > 64 ? builder.substring(0, 64) : builder.toString();
    }

    /** Encaminha a aplicação de filtros ao analytics (tab de origem + filtros). */
    public static void trackSearch(@NonNull String sourceTab, @NonNull BrowseQuery query) {
        AnalyticsEvents.trackFilterApply(sourceTab, summarizeQuery(query));
    }

    /** Chave completa da query (inclusive a string pesquisada), usada na deduplicação. */
    @NonNull
    private static String encodeQuery(@NonNull BrowseQuery query) {
        StringBuilder builder = new StringBuilder();
        for (String[] pair : query.toQueryPairs()) {
            // Every pair ends with '&', so this key never equals a summarizeQuery result. It
            // includes q, so new text with the same filters counts as a new search.
            builder.append(pair[0]).append('=').append(pair[1]).append('&');
        }
        return builder.toString();
    }

    /** Envia o clique em um resultado: na busca, com a query; fora dela, como abertura de seção. */
    void trackResults(@NonNull Activity activity, @NonNull BrowseQuery query, int position, @NonNull PosterItem item) {
        if (activity instanceof SearchActivity) {
            AnalyticsEvents.trackSearchClick(query.getQuery(), position, item.id, item.title);
        } else {
            List<?> genres = query.getGenres();
            // A section is reported only when exactly one genre is selected; otherwise it is null.
            String section = genres.size() == 1 ? String.valueOf(genres.get(0)) : null;
            AnalyticsEvents.trackSectionOpen(section, position);
        }
    }

    /** Dispara o evento de pesquisa após resultados definitivos (READY/EMPTY),
     * no máximo 1x por combinação (query + filtros). Só na {@link SearchActivity}. */
    void trackResultsShown(@NonNull Activity activity, @NonNull BrowseQuery query, @NonNull BrowseListLoader loader) {
        if (!(activity instanceof SearchActivity)) return;
        BrowseListLoader.LoadState state = loader.getState();
        // IDLE, LOADING and ERROR return before the key is stored, so a later READY for the same
        // query still fires once.
        if (state != BrowseListLoader.LoadState.READY && state != BrowseListLoader.LoadState.EMPTY) return;
        String key = encodeQuery(query);
        if (key.equals(lastQuery)) return;
        lastQuery = key;
        AnalyticsEvents.trackSearch(query.getQuery(), loader.getTotal(), summarizeQuery(query));
    }
}
