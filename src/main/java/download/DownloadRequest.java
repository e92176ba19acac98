package download;

import app.links.LinkItem;
import app.links.MediaItem;

/** What the download sheet is opened for: the season, its title line and the link picked, if any. */
public final class DownloadRequest {
    public final MediaItem item;
    public final String seasonTitle;
    /** The link chosen on the links screen; null when the sheet picks one itself. */
    public final LinkItem config;

    public DownloadRequest(MediaItem item, String seasonTitle, LinkItem config) {
        this.item = item;
        this.seasonTitle = seasonTitle;
        this.config = config;
    }
}
