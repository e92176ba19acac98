/*
 * Reuses the WebLinkResponse shape unchanged for payment links.
 */
package com.zenledor.android.network.model.plans;

import com.zenledor.android.network.model.web.WebLinkResponse;

public class PaymentLinkResponse extends WebLinkResponse {
}
