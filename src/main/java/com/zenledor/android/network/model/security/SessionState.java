/*
 * Session state reply with a dedicated API base and user id, both null when absent; serverTime is
 * a primitive, so it reads 0 then.
 */
package com.zenledor.android.network.model.security;

import com.zenledor.android.models.ReasonedResponse;

import com.google.gson.annotations.SerializedName;

public class SessionState extends ReasonedResponse {

	@SerializedName("dedicated_api_base")
	public String dedicatedApiBase;

	@SerializedName("user_id")
	public String userId;

	@SerializedName("server_time")
	public long serverTime;
}
