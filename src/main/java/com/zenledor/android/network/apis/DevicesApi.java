/*
 * Retrofit interface for device management: listing devices, revoking one by id, revoking all
 * others of a given type, and pairing a TV by code.
 */
package com.zenledor.android.network.apis;

import retrofit2.Call;

import com.zenledor.android.models.ReasonedResponse;
import com.zenledor.android.network.model.devices.DevicesResponse;
import com.zenledor.android.network.model.devices.RevokeOthersResponse;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;

public interface DevicesApi {

    @GET("devices")
    Call<DevicesResponse> list();

    @FormUrlEncoded
    @POST("devices/revoke")
    Call<ReasonedResponse> revoke(@Field("id") String id);

    @FormUrlEncoded
    @POST("devices/revoke_others")
    Call<RevokeOthersResponse> revokeOthers(@Field("type") String type);

    /**
     * The replace id is sent alongside the code; as a form field, Retrofit omits it when it is
     * null.
     */
    @FormUrlEncoded
    @POST("tv/pair")
    Call<ReasonedResponse> pairTv(@Field("code") String code,
                                  @Field("replace_id") String replaceId);
}
