/*
 * Reply to a sent support message, carrying one SupportItem that is null when absent.
 */
package com.zenledor.android.network.model.support;

import com.zenledor.android.models.ReasonedResponse;

import com.google.gson.annotations.SerializedName;

public class SupportSendResponse extends ReasonedResponse {
	@SerializedName("item") public SupportItem item;
}
