/*
 * Retrofit interface that fetches search suggestions for the query string q.
 */
package com.zenledor.android.network.apis;

import retrofit2.Call;

import com.zenledor.android.network.model.search.SuggestResponse;

import retrofit2.http.GET;
import retrofit2.http.Query;

public interface SearchSuggestApi {

    @GET("search/suggest")
    Call<SuggestResponse> suggest(@Query("q") String q);
}
