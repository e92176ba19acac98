package com.zenledor.android.network.model.favorites;

import com.zenledor.android.models.ReasonedResponse;

import r6.c_2;

/** A folder operation result — {@code {folder, count}} plus the reason. */
@SuppressWarnings("unused")
public class FolderResult extends ReasonedResponse {
    /**
     * count is separate from folder.count, and folder stays null unless set.
     */
    @c_2("folder") public FolderDto folder;
    @c_2("count") public int count;
}
