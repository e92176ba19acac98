package app.player.menu;

import android.net.Uri;

import java.io.File;

/**
 * Defaults for {@link SettingsPanel.TrackSource} members that sources without a Context share.
 */
final class TrackSourceDefaults {

    private TrackSourceDefaults() {
    }

    /**
     * Size in bytes of a file path or file:// URI; 0 (unknown) for anything else, such as a
     * content:// URI, which needs a ContentResolver.
     */
    static long defaultFileSize(SettingsPanel.TrackSource source, String uri) {
        if (uri == null || uri.isEmpty()) {
            return 0L;
        }
        Uri parsed = Uri.parse(uri);
        String path = parsed.getScheme() == null ? uri
                : "file".equals(parsed.getScheme()) ? parsed.getPath() : null;
        if (path == null) {
            return 0L;
        }
        File file = new File(path);
        // Directories and missing files report 0 instead of a length.
        return file.isFile() ? file.length() : 0L;
    }
}
