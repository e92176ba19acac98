/*
 * Retrofit interface for the speed test. start returns a StartResponse carrying a token, and link
 * and report both take a token; link adds a server id and returns a URL and slug, and report sends
 * a result for a slug. The preferred path is used twice: GET reads the stored servers and POST
 * stores an m value plus extra fields. status reads limits, tiers and probe settings for a type
 * and id.
 */
package com.zenledor.android.network.apis;

import retrofit2.Call;

import com.zenledor.android.models.ReasonedResponse;
import com.zenledor.android.models.speedtest.LinkResponse;
import com.zenledor.android.models.speedtest.PreferredResponse;
import com.zenledor.android.models.speedtest.StartResponse;
import com.zenledor.android.models.speedtest.StatusResponse;

import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

import java.util.Map;

public interface SpeedTestApi {

    /**
     * Same path as storePreferred below; only the HTTP method differs.
     */
    @GET("speed_test/preferred")
    Call<PreferredResponse> preferred();

    /** {@code extraFields} are sent as additional form fields. */
    @FormUrlEncoded
    @POST("speed_test/preferred")
    Call<ReasonedResponse> storePreferred(@Field("m") String mEncoded, @FieldMap Map<String, String> extraFields);

    /** {@code extraFields} are sent as additional form fields. */
    @FormUrlEncoded
    @POST("speed_test/start")
    Call<StartResponse> start(@Field("type") String type,
                              @Field("id") String id,
                              @Field("fresh") String fresh,
                              @FieldMap Map<String, String> extraFields);

    /**
     * The server id is a long form field; renew is a string, and Retrofit leaves it out when it is
     * null.
     */
    @FormUrlEncoded
    @POST("speed_test/link")
    Call<LinkResponse> link(@Field("token") String token,
                            @Field("server_id") long serverId,
                            @Field("renew") String renew);

    /**
     * The size is a boxed Long so it can be null, in which case Retrofit omits the size field.
     */
    @FormUrlEncoded
    @POST("speed_test/report")
    Call<ReasonedResponse> report(@Field("token") String token,
                                  @Field("slug") String slug,
                                  @Field("result") String result,
                                  @Field("size") Long sizeBytes);

    /**
     * Type and id are query parameters here, while start sends them as form fields.
     */
    @GET("speed_test/status")
    Call<StatusResponse> status(@Query("type") String type, @Query("id") String id);
}
