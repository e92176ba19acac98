/*
 * Retrofit interface for push: registering and sending events as serialized JSON bodies, and
 * reading the notification inbox.
 */
package com.zenledor.android.network.apis;

import retrofit2.Call;

import com.zenledor.android.models.ReasonedResponse;
import com.zenledor.android.network.model.push.InboxResponse;
import com.zenledor.android.network.model.push.PushEventsBody;
import com.zenledor.android.network.model.push.PushRegisterBody;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface PushApi {

    @POST("push/register")
    Call<ReasonedResponse> register(@Body PushRegisterBody body);

    @POST("push/events")
    Call<ReasonedResponse> events(@Body PushEventsBody body);

    /**
     * The after value is a query parameter; when it is null Retrofit leaves it out and the inbox
     * is requested without it.
     */
    @GET("notifications/inbox")
    Call<InboxResponse> inbox(@Query("after") String after);

}
