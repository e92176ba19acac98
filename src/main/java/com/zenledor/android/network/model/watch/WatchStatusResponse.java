package com.zenledor.android.network.model.watch;

import com.zenledor.android.models.ReasonedResponse;

import com.google.gson.annotations.SerializedName;

public class WatchStatusResponse extends ReasonedResponse {

    @SerializedName("written")
    public int written;

    @SerializedName("removed")
    public int removed;

    /**
     * Tells whether the request succeeded.
     *
     * @return {@code true} if the status is "success", otherwise {@code false}.
     */
    public boolean ok() {
        // status comes from the parent class. A null status gives false.
        return "success".equals(status);
    }

    /**
     * Tells whether the account was rejected.
     *
     * @return {@code true} if the session was revoked or a login is required, otherwise {@code false}.
     */
    public boolean accountRejected() {
        // A null reason matches neither value, so the result is false.
        String reason = reason();
        return "session_revoked".equals(reason) || "login_required".equals(reason);
    }
}
