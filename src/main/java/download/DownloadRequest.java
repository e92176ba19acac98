/*
 * Immutable holder for what the download sheet opens with: the media item, its poster URL and the
 * chosen link. Each is stored as passed, with no checks.
 */
package download;

import app.links.LinkItem;
import app.links.MediaItem;

/** What the download sheet is opened for: the season, its poster URL and the link picked, if any. */
public final class DownloadRequest {
    public final MediaItem item;
    public final String posterUrl;
    /** The link chosen on the links screen; null when the sheet picks one itself. */
    public final LinkItem config;

    public DownloadRequest(MediaItem item, String posterUrl, LinkItem config) {
        this.item = item;
        this.posterUrl = posterUrl;
        this.config = config;
    }
}
