/*
 * Retrofit call that POSTs a request body to the relative path events with a Content-Encoding
 * header chosen by the caller.
 */
package analytics.events;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;

import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;

public interface EventsApi {
    @POST("events")
    Call<ResponseBody> postEvents(@Header("Content-Encoding") String contentEncoding, @Body RequestBody body);
}
