package com.zenledor.android.network.model;

import r6.Expose;
import r6.SerializedName;

public class test {
    @Expose
    @SerializedName("status")
    private String status;

    /**
     * The accessor names differ from the field, but the JSON key is "status".
     */
    public String getstatustest() {
        return status;
    }

    public void setstatustest(String status) {
        this.status = status;
    }
}
