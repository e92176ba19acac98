/*
 * Retrofit interface for catalog reads: a browse page fetched by its full URL, filter options, and
 * people, company and genre lookups that all return lists of genre cards.
 */
package com.zenledor.android.network.apis;

import retrofit2.Call;

import com.zenledor.android.network.model.catalog.BrowsePage;
import com.zenledor.android.network.model.catalog.CatalogOptions;
import com.zenledor.android.network.model.catalog.GenreCard;

import retrofit2.http.GET;
import retrofit2.http.Query;
import retrofit2.http.Url;

import java.util.List;

public interface CatalogApi {

    /** Browse page at the given URL, query string included. */
    @GET
    Call<BrowsePage> browse(@Url String queryAndPaging);

    @GET("catalog/options")
    Call<CatalogOptions> options();

    /**
     * Both role and q are query parameters; Retrofit leaves out any query parameter whose value is
     * null.
     */
    @GET("catalog/people")
    Call<List<GenreCard>> people(@Query("role") String role, @Query("q") String q);

    @GET("catalog/companies")
    Call<List<GenreCard>> companies(@Query("q") String q);

    @GET("genres")
    Call<List<GenreCard>> genres(@Query("type") String type);
}
