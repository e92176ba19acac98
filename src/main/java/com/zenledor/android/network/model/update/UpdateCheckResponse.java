package com.zenledor.android.network.model.update;

import com.zenledor.android.models.ReasonedResponse;

import r6.c_2;

/**
 * update may be null, and callers must check it before use.
 */
public class UpdateCheckResponse extends ReasonedResponse {

    @c_2("update")
    public UpdateInfo update;
}
