package com.zenledor.android.network.model.favorites;

import r6.c_2;

/** A favorites folder — {@code {id, name, count}}. */
@SuppressWarnings("unused")
public class FolderDto {
    @c_2("id") public int id;
    @c_2("name") public String name;
    @c_2("count") public int count;

    /**
     * Builds a folder without a response; name is stored as given, even null.
     */
    public static FolderDto of(int id, String name, int count) {
        FolderDto d = new FolderDto();
        d.id = id; d.name = name; d.count = count;
        return d;
    }
}
