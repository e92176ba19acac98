/*
 * Retrofit endpoint that fetches the home payload as a raw response body.
 */
package app.home;

import okhttp3.ResponseBody;

import retrofit2.Call;

import retrofit2.http.GET;

public interface HomeApi {
    @GET("home")
    Call<ResponseBody> fetchHome();
}
