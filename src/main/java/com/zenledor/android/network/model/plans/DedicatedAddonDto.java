package com.zenledor.android.network.model.plans;

import java.util.Map;

import r6.c_2;

/**
 * Availability and price table of the dedicated add-on.
 */
public class DedicatedAddonDto {
    @c_2("enabled") public boolean enabled;
    @c_2("per_day") public int perDay;
    /**
     * Values are boxed, so a missing plan key returns null. Unboxing that into an int throws.
     */
    @c_2("by_plan") public Map<String, Integer> byPlan;
}
