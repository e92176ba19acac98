package com.zenledor.android.network.model.downloads;

import java.util.List;

import r6.c_2;

/**
 * Response wrapping a list of {@link SiteDownloadItem}s.
 *
 * <p>Wire shape:
 * <pre>
 * { "status": "success", "items": [ { ...SiteDownloadItem... } ] }
 * </pre>
 */
public class SiteDownloadsResponse {

    @c_2("status") public String status;
    @c_2("items") public List<SiteDownloadItem> items;

    /**
     * Only the exact, case-sensitive "success" passes; a null status gives false.
     */
    public boolean isSuccess() {
        return "success".equals(status);
    }
}
