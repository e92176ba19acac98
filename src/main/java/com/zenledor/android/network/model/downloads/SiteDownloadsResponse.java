package com.zenledor.android.network.model.downloads;

import java.util.List;

import com.google.gson.annotations.SerializedName;

/**
 * Response wrapping a list of {@link SiteDownloadItem}s.
 *
 * <p>Wire shape:
 * <pre>
 * { "status": "success", "items": [ { ...SiteDownloadItem... } ] }
 * </pre>
 */
public class SiteDownloadsResponse {

    @SerializedName("status") public String status;
    @SerializedName("items") public List<SiteDownloadItem> items;

    /**
     * Only the exact, case-sensitive "success" passes; a null status gives false.
     */
    public boolean isSuccess() {
        return "success".equals(status);
    }
}
