package com.zenledor.android.network.model.config;

import r6.c_2;

public class AnalyticsConfigDto {
    /**
     * All three fields are boxed, so each can be null, and unboxing a null throws.
     */
    @c_2("enabled") public Boolean enabled;
    @c_2("light") public Boolean light;
    @c_2("sample_rate") public Integer sampleRate;
}
