/*
 * One page of SupportItem messages. items is null, not empty, when the key is absent, and hasMore
 * is then false.
 */
package com.zenledor.android.network.model.support;

import com.zenledor.android.models.ReasonedResponse;

import java.util.List;

import com.google.gson.annotations.SerializedName;

public class SupportPage extends ReasonedResponse {
	@SerializedName("items") public List<SupportItem> items;
	@SerializedName("has_more") public boolean hasMore;
}
