/*
 * Wraps CatalogApi calls for browse pages, totals, genres, companies, people and catalog options.
 * Each network call is enqueued at once and returned so the caller can cancel it. Genre lists are
 * cached in memory per key for one hour. Options are cached in memory and, as JSON with a
 * timestamp, in PreferenceStore for six hours; the stored copy is checked when the in-memory one
 * is missing or stale. All times come from the injected Clock, and a request answered from a cache
 * runs its callback synchronously and returns null instead of a Call.
 */
package app.browse;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import retrofit2.Call;
import app.json.JsonMapper;
import app.network.ApiCallback;
import app.network.LoadError;
import app.settings2.PreferenceStore;
import app.util.Clock;

import com.zenledor.android.network.apis.CatalogApi;
import com.zenledor.android.network.model.catalog.BrowsePage;
import com.zenledor.android.network.model.catalog.CatalogOptions;
import com.zenledor.android.network.model.catalog.GenreCard;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Catálogo: navegação com filtros, gêneros (cache em memória,
 * TTL 1h), opções do catálogo (cache em memória + preferências,
 * TTL 6h), produtoras e pessoas.
 */
public class CatalogRepository {
    /**
     * 6 × 60 × 60 × 1000 = 21,600,000 ms; the long literal on the last factor makes the final
     * multiplication a long one.
     */
    private static final long OPTIONS_TTL_MS = 6 * 60 * 60 * 1000L;
    /**
     * 60 × 60 × 1000 = 3,600,000 ms.
     */
    private static final long GENRE_TTL_MS = 60 * 60 * 1000L;

    /** Fornece a instância do {@link CatalogApi}. */
    public interface ApiProvider {
        /**
         * It is called again for each request, never stored, so every call uses whatever instance
         * the provider returns at that time.
         */
        @NonNull CatalogApi get();
    }

    private final ApiProvider apiProvider;
    private final PreferenceStore prefs;
    private final Clock clock;
    private final JsonMapper gson = new JsonMapper();

    @Nullable private CatalogOptions options;
    /**
     * This stays 0 until options are fetched or restored, and it is used together with options in
     * the TTL check.
     */
    private long optionsFetchedAt;
    /**
     * This map and genreCacheTime share the same keys and are written together only in a
     * successful genres response.
     */
    private final Map<String, List<GenreCard>> genreCache = new HashMap<>();
    private final Map<String, Long> genreCacheTime = new HashMap<>();

    public CatalogRepository(@NonNull ApiProvider apiProvider, @NonNull PreferenceStore prefs, @NonNull Clock clock) {
        this.apiProvider = apiProvider;
        this.prefs = prefs;
        this.clock = clock;
    }

    /** Monta o caminho de navegação com preset opcional, filtros e paginação. */
    @NonNull
    static String browsePath(@Nullable String preset, @NonNull BrowseQuery query, int page, int perPage) {
        // With no arguments, pairsOf returns an empty mutable list that the parameters are added
        // to in order.
        List<String[]> params = QueryEncoder.pairsOf();
        // A null or empty preset adds no pair. For example, preset "top" with a query that yields
        // no pairs, page 2 and perPage 24 gives "catalog/browse?preset=top&page=2&per_page=24".
        if (preset != null && !preset.isEmpty()) params.add(new String[]{"preset", preset});
        params.addAll(query.toQueryPairs());
        params.add(new String[]{"page", String.valueOf(page)});
        params.add(new String[]{"per_page", String.valueOf(perPage)});
        return QueryEncoder.withQuery("catalog/browse", params);
    }

    @NonNull
    public Call browse(@Nullable String preset, @NonNull BrowseQuery query, int page, int perPage, @NonNull ApiCallback<BrowsePage> callback) {
        return attach(apiProvider.get().browse(browsePath(preset, query, page, perPage)), callback);
    }

    @NonNull
    public Call browsePage(@Nullable String preset, @NonNull BrowseQuery query, int page, @NonNull ApiCallback<BrowsePage> callback) {
        // The default page size is 24.
        return browse(preset, query, page, 24, callback);
    }

    /** Busca os gêneros da chave dada, com cache em memória de 1h; null quando respondido do cache. */
    @Nullable
    public Call genres(@NonNull String genre, @NonNull ApiCallback<List<GenreCard>> callback) {
        List<GenreCard> cached = genreCache.get(genre);
        Long cachedAt = genreCacheTime.get(genre);
        // Expiry is strict. An entry stored at 1,000 is refetched at 3,601,000, because 3,600,000
        // is not less than the TTL. Errors are never cached, so an older entry survives a failed
        // refetch.
        if (cached != null && cachedAt != null && clock.now() - cachedAt < GENRE_TTL_MS) {
            callback.onSuccess(cached);
            return null;
        }
        Call call = apiProvider.get().genres(genre);
        call.enqueue(new ApiCallback<List<GenreCard>>() {
            @Override
            public void onSuccess(@NonNull List<GenreCard> result) {
                genreCache.put(genre, result);
                genreCacheTime.put(genre, clock.now());
                callback.onSuccess(result);
            }

            @Override
            public void onError(@NonNull LoadError error) {
                callback.onError(error);
            }
        });
        return call;
    }

    /** Retorna o total de itens para os filtros (preset opcional incluído). */
    @NonNull
    public Call totalCount(@Nullable String preset, @NonNull BrowseQuery query, @NonNull ApiCallback<Integer> callback) {
        // This requests page 1 with a page size of 1 only to read the total; ApiCallback.mapped
        // turns each BrowsePage into its getTotal value.
        return attach(apiProvider.get().browse(browsePath(preset, query, 1, 1)), ApiCallback.mapped(callback, BrowsePage::getTotal));
    }

    /** Busca produtoras pelo termo dado. */
    @NonNull
    public Call companies(@Nullable String query, @NonNull ApiCallback<List<GenreCard>> callback) {
        return attach(apiProvider.get().companies(query), callback);
    }

    /** Retorna as opções do catálogo (do cache quando válido; então devolve null). */
    @Nullable
    public Call options(@NonNull ApiCallback<CatalogOptions> callback) {
        CatalogOptions current = cachedOptions();
        if (current != null) {
            callback.onSuccess(current);
            // A null return means the callback has already run, so callers must not assume they
            // received a Call to cancel.
            return null;
        }
        Call call = apiProvider.get().options();
        call.enqueue(new ApiCallback<CatalogOptions>() {
            @Override
            public void onSuccess(@NonNull CatalogOptions result) {
                options = result;
                optionsFetchedAt = clock.now();
                // The JSON and the fetch time are persisted so that cachedOptions can rebuild the
                // options when this instance has none in memory.
                prefs.putString("catalog_options_json", gson.toJson(result));
                prefs.putLong("catalog_options_at", optionsFetchedAt);
                callback.onSuccess(result);
            }

            @Override
            public void onError(@NonNull LoadError error) {
                callback.onError(error);
            }
        });
        return call;
    }

    /** Lista pessoas para o {@code id} e o papel dados. */
    @NonNull
    public Call people(@NonNull String id, @Nullable String role, @NonNull ApiCallback<List<GenreCard>> callback) {
        return attach(apiProvider.get().people(id, role), callback);
    }

    /** Retorna as opções do catálogo, do cache se não expirou, ou null se precisa buscar. */
    @Nullable
    private CatalogOptions cachedOptions() {
        long now = clock.now();
        if (options != null && now - optionsFetchedAt < OPTIONS_TTL_MS) {
            return options;
        }
        // Only a positive timestamp counts as a stored cache.
        long stored = prefs.getLong("catalog_options_at");
        if (stored > 0 && now - stored < OPTIONS_TTL_MS) {
            try {
                CatalogOptions decoded = gson.fromJson(prefs.getString("catalog_options_json"), CatalogOptions.class);
                if (decoded != null) {
                    options = decoded;
                    // The restored copy keeps the original fetch time, so the six-hour window is
                    // not restarted by the restore.
                    optionsFetchedAt = stored;
                    return decoded;
                }
            } catch (com.google.gson.JsonParseException ignored) {
                // Cache ilegível: ignora e busca.
            }
        }
        return null;
    }

    @NonNull
    private static <T> Call attach(@NonNull Call call, @NonNull ApiCallback<T> callback) {
        // The call is enqueued before it is returned, so it is already in flight when the caller
        // receives it.
        call.enqueue(callback);
        return call;
    }

}
