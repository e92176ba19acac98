/*
 * Pulls the downloads queued on the website, adds each one as a local row unless its link is
 * already listed, then acknowledges every fetched item in a single call.
 */
package app.api;

import app.download2.DownloadDao;
import app.download2.DownloadEntity;
import app.util.Clock;

import com.zenledor.android.feature.downloads.DownloadItemFactory;
import com.zenledor.android.network.model.downloads.SiteDownloadItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Takes the downloads queued on the website into the local list as NEW rows, then acknowledges
 * them so the site stops offering them.
 */
public final class DownloadSyncer {
    private final SiteDownloadsClient client;
    private final DownloadDao dao;
    private final String folderUri;
    private final Clock clock;

    public DownloadSyncer(SiteDownloadsClient client, DownloadDao dao, String folderUri, Clock clock) {
        this.client = client;
        this.dao = dao;
        this.folderUri = folderUri;
        this.clock = clock;
    }

    /** Returns how many rows were added; 0 when the site could not be reached. */
    public int sync() {
        // Null means the site could not be reached; both null and empty return before anything is
        // acknowledged.
        List<SiteDownloadItem> items = client.fetchPending();
        if (items == null || items.isEmpty()) {
            return 0;
        }
        // One timestamp for the whole batch, so every row added in a sync shares the same time.
        long now = clock.now();
        List<Long> taken = new ArrayList<>(items.size());
        int added = 0;
        for (SiteDownloadItem item : items) {
            DownloadEntity entity = DownloadItemFactory.fromSiteItem(item, folderUri, now);
            // A link already in the list is acknowledged without a second row.
            if (dao.findByLink(entity.type, entity.linkId) == null) {
                dao.insert(entity);
                added++;
            }
            // Every fetched id is acknowledged, including those already in the list, so the site
            // stops offering duplicates.
            taken.add(item.id);
        }
        // Sent only after the loop, so an insert that throws leaves the whole batch unacknowledged
        // and it is fetched again on the next sync.
        client.acknowledge(taken);
        return added;
    }
}
