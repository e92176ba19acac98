package com.zenledor.android.network.model.security;

import com.zenledor.android.models.ReasonedResponse;

import r6.c_2;

public class SessionState extends ReasonedResponse {

	@c_2("dedicated_api_base")
	public String dedicatedApiBase;

	@c_2("user_id")
	public String userId;

	/**
	 * Primitive long, so it reads 0 when never assigned rather than null.
	 */
	@c_2("server_time")
	public long serverTime;
}
