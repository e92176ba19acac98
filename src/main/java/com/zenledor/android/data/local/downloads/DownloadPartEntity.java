package com.zenledor.android.data.local.downloads;

import androidx.room.Entity;

/**
 * One byte range of a ranged download: part idx of download downloadId covers start to
 * endInclusive, of which written bytes are on disk.
 */
@Entity(tableName = "download_parts", primaryKeys = {"downloadId", "idx"})
public class DownloadPartEntity {
    public long downloadId;
    public int idx;
    public long start;
    public long endInclusive;
    public long written;
}
