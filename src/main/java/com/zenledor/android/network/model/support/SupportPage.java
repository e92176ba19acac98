package com.zenledor.android.network.model.support;

import com.zenledor.android.models.ReasonedResponse;

import java.util.List;

import r6.c_2;

public class SupportPage extends ReasonedResponse {
	/**
	 * There is no empty-list accessor here, so items can be null.
	 */
	@c_2("items") public List<SupportItem> items;
	@c_2("has_more") public boolean hasMore;
}
