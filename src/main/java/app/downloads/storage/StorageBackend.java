/*
 * Declares what the downloader needs from any storage: create a file, open it for writing, check,
 * delete and publish it, and report volume space. The URI string from createFile is the only
 * handle that later calls take.
 */
package app.downloads.storage;

import android.net.Uri;

import java.io.IOException;

/**
 * Where downloaded files live: a SAF folder tree ({@link TreeStorage}), the MediaStore downloads
 * collection ({@link MediaStoreStorage}) or a plain folder on shared storage ({@link FileStorage}).
 * Files are named by the URI string that createFile returns.
 */
public interface StorageBackend {

    /** A file made by createFile: its URI and the name the storage gave it. */
    final class CreatedFile {
        public final Uri uri;
        public final String name;

        public CreatedFile(Uri uri, String name) {
            this.uri = uri;
            this.name = name;
        }
    }

    boolean exists(String uri);

    /** Removes the file; false when it could not be removed. Never throws. */
    boolean delete(String uri);

    /** True when files can be written here at any offset (the folder is still reachable). */
    boolean supportsSeek();

    /** Free and total bytes of the volume, or null when unknown. */
    StorageResolver.VolumeStats getVolumeStats();

    /**
     * The returned name can differ from the requested one when the storage renames the file.
     * Failure throws IOException.
     */
    CreatedFile createFile(String name) throws IOException;

    ChannelSink openChannel(String uri) throws IOException;

    /** Makes a finished file visible to other apps. */
    void scanMedia(String uri);

    /** A URI other apps can be handed to open the file. */
    Uri toUri(String uri);
}
