package app.player;

import androidx.media3.common.MimeTypes;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/** File-extension helpers for media and subtitle files. */
public abstract class MediaFileUtil {

    private static final Set AUDIO_EXTENSIONS = new HashSet(Arrays.asList(
            "mp3", "aac", "m4a", "ogg", "opus", "flac", "wav", "mka"
    ));

    /** Returns the lowercase extension without the dot, or "" when none. */
    private static String extractExtension(String url) {
        if (url == null) {
            return "";
        }
        // Only the last dot counts, so "a.b.mp3" gives "mp3". A dot before a query is taken too:
        // "x.mp3?v=2" gives "mp3?v=2" and matches nothing.
        int dot = url.lastIndexOf('.');
        if (dot < 0) {
            return "";
        }
        // Locale.US keeps the lowercasing independent of the device language.
        return url.substring(dot + 1).toLowerCase(Locale.US);
    }

    public static boolean isAudioFile(String fileName) {
        return AUDIO_EXTENSIONS.contains(extractExtension(fileName));
    }

    /** ExoPlayer subtitle MIME type for a sidecar file, or null if unknown. */
    public static String subtitleMimeType(String fileName) {
        // "ass" and "ssa" share one MIME type. Any other extension, or none, returns null.
        switch (extractExtension(fileName)) {
            case "srt":
                return MimeTypes.APPLICATION_SUBRIP;
            case "vtt":
                return MimeTypes.TEXT_VTT;
            case "ass":
            case "ssa":
                return MimeTypes.TEXT_SSA;
            default:
                return null;
        }
    }

}
