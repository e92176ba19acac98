/*
 * Gson model of the all_package reply: the status string and the array under the "package" key.
 * Both fields are exposed only through getters, so instances are filled by deserialization and
 * then read.
 */
package com.zenledor.android.network.model;

import java.io.Serializable;
import java.util.List;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Body of all_package: {"status":"success","package":[Package...]}. The list is null when the
 * reply has no "package" key.
 */
public class AllPackage implements Serializable {

    @Expose
    @SerializedName("status")
    private String status;

    @Expose
    @SerializedName("package")
    private List<Package> packages;

    public String getStatus() {
        return status;
    }

    public List<Package> getPackages() {
        return packages;
    }
}
