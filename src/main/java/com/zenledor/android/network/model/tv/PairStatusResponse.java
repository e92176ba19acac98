/*
 * Gson model of a pairing poll reply: a state string and, once paired, a session token and the
 * user's login data, which hasSession checks together.
 */
package com.zenledor.android.network.model.tv;

import com.zenledor.android.models.ReasonedResponse;
import com.zenledor.android.network.model.security.LoginResponse;

import com.google.gson.annotations.SerializedName;

public class PairStatusResponse extends ReasonedResponse {

    public static final String PENDING = "pending";
    public static final String PAIRED = "paired";
    public static final String EXPIRED = "expired";

    @SerializedName("state")
    public String state;

    @SerializedName("session_token")
    public String sessionToken;

    @SerializedName("user")
    public LoginResponse user;

    public boolean hasSession() {
        // All three checks must pass, e.g. state "paired" with an empty token still gives false.
        return PAIRED.equals(state) && sessionToken != null && !sessionToken.isEmpty() && user != null;
    }
}
