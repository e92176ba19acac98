/*
 * Holds only the status string from a JSON reply, read and written through getstatustest and
 * setstatustest.
 */
package com.zenledor.android.network.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class test {
    @Expose
    @SerializedName("status")
    private String status;

    public String getstatustest() {
        return status;
    }

    public void setstatustest(String status) {
        this.status = status;
    }
}
