package com.zenledor.android.network.model.downloads;

import java.util.List;

import com.google.gson.annotations.SerializedName;

/**
 * Request body carrying the {@link SiteDownloadItem#id}s to acknowledge.
 * <pre>
 * { "ids": [1238, 1341] }
 * </pre>
 */
public class AckBody {

    /**
     * The list is stored as given, not copied; final fixes only the reference.
     */
    @SerializedName("ids") public final List<Long> ids;

    public AckBody(List<Long> ids) {
        this.ids = ids;
    }
}
