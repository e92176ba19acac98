package com.zenledor.android.network.model.support;

import com.zenledor.android.models.ReasonedResponse;

import r6.c_2;

public class SupportStatus extends ReasonedResponse {
	@c_2("unanswered") public boolean unanswered;
	@c_2("unread") public int unread;
	/**
	 * Boxed Long, so "no id" (null) stays distinct from an id of 0.
	 */
	@c_2("latest_support_id") public Long latestSupportId;
}
