/*
 * Two static loops that copy one element per part in list order, renaming fields between the
 * stored row and the downloader's part: idx and index, endInclusive and end, written and
 * downloaded.
 */
package data;

import app.download.ranged.DownloadPart;

import com.zenledor.android.data.local.downloads.DownloadPartEntity;

import java.util.ArrayList;
import java.util.List;

/** Converts between the stored part rows of a download and the downloader's parts. */
public abstract class PartMapper {

    /**
     * A null list throws on size(); an empty list yields an empty list.
     */
    public static List<DownloadPart> toDtoList(List<DownloadPartEntity> rows) {
        List<DownloadPart> parts = new ArrayList<>(rows.size());
        for (DownloadPartEntity row : rows) {
            parts.add(new DownloadPart(row.idx, row.start, row.endInclusive, row.written));
        }
        return parts;
    }

    /**
     * Every row is stamped with the given downloadId; the part supplies the remaining fields.
     */
    public static List<DownloadPartEntity> fromDtoList(long downloadId, List<DownloadPart> parts) {
        List<DownloadPartEntity> rows = new ArrayList<>(parts.size());
        for (DownloadPart part : parts) {
            DownloadPartEntity row = new DownloadPartEntity();
            row.downloadId = downloadId;
            row.idx = part.index;
            row.start = part.start;
            row.endInclusive = part.end;
            row.written = part.downloaded;
            rows.add(row);
        }
        return rows;
    }
}
