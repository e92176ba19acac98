/*
 * Folder list payload with the total and none_count counters; of() builds one in code.
 */
package com.zenledor.android.network.model.favorites;

import java.util.ArrayList;
import java.util.List;

import com.google.gson.annotations.SerializedName;

/** Snapshot of the favorite folders. */
@SuppressWarnings("unused")
public class FolderListResponse {
    @SerializedName("total") public int total;
    @SerializedName("none_count") public int noneCount;
    @SerializedName("folders") public List<FolderDto> folders;

    public static FolderListResponse of(int total, int noneCount, List<FolderDto> folders) {
        FolderListResponse r = new FolderListResponse();
        r.total = total; r.noneCount = noneCount; r.folders = folders;
        return r;
    }

    /**
     * Returns a fresh empty list when folders is null, so items added to that returned list are
     * not kept in this object.
     */
    public List<FolderDto> folders() { return folders == null ? new ArrayList<>() : folders; }
    public int noneCount() { return noneCount; }
}
