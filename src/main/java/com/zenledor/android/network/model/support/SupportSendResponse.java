package com.zenledor.android.network.model.support;

import com.zenledor.android.models.ReasonedResponse;

import r6.c_2;

public class SupportSendResponse extends ReasonedResponse {
	/**
	 * No default is supplied, so item can be null.
	 */
	@c_2("item") public SupportItem item;
}
