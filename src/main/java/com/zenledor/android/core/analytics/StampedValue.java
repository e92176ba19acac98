package com.zenledor.android.core.analytics;

/**
 * A string value paired with a time.
 */
public class StampedValue {

    public String value;
    public long timestamp;

    /**
     * Fields are public and mutable, and nothing is validated here.
     */
    StampedValue(String value, long timestamp) {
        this.value = value;
        this.timestamp = timestamp;
    }
}
