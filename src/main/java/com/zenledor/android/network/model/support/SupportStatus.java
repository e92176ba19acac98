/*
 * Support status with an unanswered flag and an unread count; latestSupportId is boxed, so it
 * stays null rather than 0 when absent.
 */
package com.zenledor.android.network.model.support;

import com.zenledor.android.models.ReasonedResponse;

import com.google.gson.annotations.SerializedName;

public class SupportStatus extends ReasonedResponse {
	@SerializedName("unanswered") public boolean unanswered;
	@SerializedName("unread") public int unread;
	@SerializedName("latest_support_id") public Long latestSupportId;
}
