package com.zenledor.android.network.model.plans;

import java.util.Map;

import com.google.gson.annotations.SerializedName;

/**
 * Availability and price table of the dedicated add-on.
 */
public class DedicatedAddonDto {
    @SerializedName("enabled") public boolean enabled;
    @SerializedName("per_day") public int perDay;
    /**
     * Values are boxed, so a missing plan key returns null. Unboxing that into an int throws.
     */
    @SerializedName("by_plan") public Map<String, Integer> byPlan;
}
