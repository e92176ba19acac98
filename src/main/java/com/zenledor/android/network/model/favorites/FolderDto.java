/*
 * A favorites folder row, filled by Gson or built directly through of().
 */
package com.zenledor.android.network.model.favorites;

import com.google.gson.annotations.SerializedName;

/** A favorites folder — {@code {id, name, count}}. */
@SuppressWarnings("unused")
public class FolderDto {
    @SerializedName("id") public int id;
    @SerializedName("name") public String name;
    @SerializedName("count") public int count;

    /**
     * Builds a folder without JSON, setting all three fields in one call.
     */
    public static FolderDto of(int id, String name, int count) {
        FolderDto d = new FolderDto();
        d.id = id; d.name = name; d.count = count;
        return d;
    }
}
