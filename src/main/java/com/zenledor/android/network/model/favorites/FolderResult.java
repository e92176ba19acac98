package com.zenledor.android.network.model.favorites;

import com.zenledor.android.models.ReasonedResponse;

import com.google.gson.annotations.SerializedName;

/** A folder operation result — {@code {folder, count}} plus the reason. */
@SuppressWarnings("unused")
public class FolderResult extends ReasonedResponse {
    /**
     * count is separate from folder.count, and folder stays null unless set.
     */
    @SerializedName("folder") public FolderDto folder;
    @SerializedName("count") public int count;
}
