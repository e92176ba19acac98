package com.zenledor.android.network.model.config;

import r6.c_2;

public class SubtitleLanguageDto {
    @c_2("name") public String name;
    /**
     * id is a primitive long, so it starts at 0; name starts null.
     */
    @c_2("id") public long id;
}
