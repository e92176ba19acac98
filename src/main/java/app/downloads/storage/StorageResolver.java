/*
 * Holds the volume figures type and reads those figures for the primary shared storage.
 */
package app.downloads.storage;

import android.os.Environment;
import android.os.StatFs;

/** Volume figures of the storage that downloads go to. */
public abstract class StorageResolver {

    /**
     * Free and total bytes plus the kind of volume. TreeStorage passes a total of 0 when its
     * provider reports none.
     */
    public static final class VolumeStats {
        public final long freeBytes;
        public final long totalBytes;
        public final VolumeType volumeType;

        public VolumeStats(long freeBytes, long totalBytes, VolumeType volumeType) {
            this.freeBytes = freeBytes;
            this.totalBytes = totalBytes;
            this.volumeType = volumeType;
        }
    }

    /** Figures of the primary shared storage, or null when they cannot be read. */
    static VolumeStats primaryStats() {
        // StatFs throws for a path it cannot stat, and that is reported as null. A result from
        // here is always marked INTERNAL.
        try {
            StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
            return new VolumeStats(stat.getAvailableBytes(), stat.getTotalBytes(), VolumeType.INTERNAL);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
