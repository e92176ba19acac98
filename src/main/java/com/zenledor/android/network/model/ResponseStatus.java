/*
 * Reads the data member of the shared envelope as display text for the account-action replies.
 */
package com.zenledor.android.network.model;

import com.zenledor.android.models.ReasonedResponse;

/**
 * Answer of the account actions (set password, update profile, deactivate) in the common envelope: a
 * refusal has status "error" with its reason and message; on success data is the text to show the user.
 */
public class ResponseStatus extends ReasonedResponse {

    /**
     * A JSON string, number or boolean comes back as its text; missing, null, object or array data
     * gives null rather than throwing.
     */
    public String getData() {
        return data == null || !data.isJsonPrimitive() ? null : data.getAsString();
    }
}
