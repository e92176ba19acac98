/*
 * Builds dotted, file-system-friendly names for downloaded videos and derives subtitle names,
 * collision-free variants and extensions from them. Free text goes through sanitize, which removes
 * characters not allowed in file names and collapses spaces and dots. buildFileName joins the
 * non-empty parts with dots and then adds an extension taken from the URL. withExtension and
 * extensionOrMp4 both rely on extensionFromUrl, with the MIME type or mp4 as the fallback.
 * uniqueName keeps asking a caller-supplied checker until it finds a free name.
 */
package com.zenledor.android.feature.downloads;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

/** Builds file names for downloads and their subtitles. */
public abstract class FileNameUtil {
    /**
     * Matches runs of path separators, reserved punctuation and control characters; sanitize turns
     * each run into one space.
     */
    private static final Pattern illegalChars = Pattern.compile("[\\\\/:*?\"<>|\\p{Cntrl}]+");
    /**
     * Matches runs of whitespace or dots; sanitize replaces each run with a single dot.
     */
    private static final Pattern whitespacePattern = Pattern.compile("[\\s.]+");
    /**
     * Matches a final dot followed by 2 to 4 letters or digits at the very end of the last path
     * segment.
     */
    private static final Pattern extensionPattern = Pattern.compile("\\.([A-Za-z0-9]{2,4})$");

    public interface FileExistenceChecker {
        boolean exists(String path);
    }

    /**
     * Skipping empty parts keeps an absent quality, audio or suffix from leaving an empty segment
     * between dots.
     */
    private static void appendPart(StringBuilder builder, String part) {
        if (!part.isEmpty()) {
            builder.append('.').append(part);
        }
    }

    static String extensionOrMp4(String url) {
        String extension = FileNameUtil.extensionFromUrl(url);
        return extension == null ? "mp4" : extension;
    }

    private static String extensionForMime(String mime) {
        if (mime == null) {
            return null;
        }
        // Drops any parameters after ';' and compares without regard to case, so 'Video/MP4;
        // codecs=x' maps to mp4; an unknown type gives null.
        var rawMime = mime.split(";")[0].trim().toLowerCase(Locale.US);
        switch (rawMime) {
            case "video/mp4":
                return "mp4";
            case "video/mp2t":
                return "ts";
            case "video/x-matroska":
                return "mkv";
            case "video/webm":
                return "webm";
            case "video/quicktime":
                return "mov";
            case "video/x-msvideo":
                return "avi";
            case "video/x-flv":
                return "flv";
        }
        return null;
    }

    /**
     * Returns the index of whichever character comes first, or -1 when neither occurs.
     */
    private static int indexOfFirst(String url, char firstChar, char secondChar) {
        int first = url.indexOf(firstChar);
        int second = url.indexOf(secondChar);
        if (first < 0) {
            return second;
        }
        return second < 0 ? first : Math.min(first, second);
    }

    /**
     * For example, title 'My Show: Pilot', season 1, episode 2, quality '1080p', empty audio and
     * suffix, and a URL ending '/v.mkv?t=1' give My.Show.Pilot.S01E02.1080p, then the fixed
     * literal, then .mkv.
     */
    public static String buildFileName(String title, int season, int episode, String quality, String audio, String url, String suffix) {
        var builder = new StringBuilder();
        var baseTitle = FileNameUtil.sanitize(title);
        // An empty sanitized title falls back to the fixed literal, and the baseTitle check below
        // then skips appending it a second time.
        builder.append(baseTitle.isEmpty() ? "Reelmark" : baseTitle);
        if (season > 0 || episode > 0) {
            // The tag is written when either number is positive, so season 1 and episode 0 give
            // .S01E00.
            builder.append(String.format(Locale.US, ".S%02dE%02d", season, episode));
        }
        appendPart(builder, sanitize(quality));
        appendPart(builder, sanitize(audio));
        if (!baseTitle.isEmpty()) {
            builder.append('.').append("Reelmark");
        }
        appendPart(builder, sanitize(suffix));
        builder.append('.').append(FileNameUtil.extensionOrMp4(url));
        return builder.toString();
    }

    private static String sanitize(String value) {
        // Null becomes empty. Illegal runs become spaces, the text is trimmed, and then each run
        // of spaces or dots becomes one dot, so 'A  /B.' ends up 'A.B.'.
        var text = whitespacePattern.matcher(illegalChars.matcher(value == null ? "" : value).replaceAll(" ").trim()).replaceAll(".");
        return text;
    }

    public static String shortHash(String url, long series) {
        var crc = new CRC32();
        crc.update((url + ':' + series).getBytes(StandardCharsets.UTF_8));
        // 2,176,782,336 is 36^6, so the reduced CRC value prints as at most six base-36 digits;
        // shorter results are padded with leading zeros, so 'z' becomes '00000z'.
        var encoded = Long.toString(crc.getValue() % 2_176_782_336L, 36);
        var padded = new StringBuilder(6);
        for (int i = encoded.length(); i < 6; i++) {
            padded.append('0');
        }
        padded.append(encoded);
        return padded.toString();
    }

    public static String subtitleFileName(String videoFileName, int index, String extension) {
        var base = videoFileName;
        var dot = base.lastIndexOf('.');
        // Requiring dot > 0 keeps a name that only starts with a dot intact.
        if (dot > 0) {
            base = base.substring(0, dot);
        }
        var ext = extension == null ? "" : extension.trim().toLowerCase(Locale.US);
        // Any other extension, including null, is written as srt.
        if (!ext.equals("vtt") && !ext.equals("ass") && !ext.equals("ssa")) {
            ext = "srt";
        }
        // Index 0 gets no number; index 1 with 'Movie.mp4' and 'VTT' gives 'Movie.2.vtt'.
        return index == 0 ? base + "." + ext : base + "." + (index + 1) + "." + ext;
    }

    public static String uniqueName(String baseName, FileExistenceChecker exists) {
        if (!exists.exists(baseName)) {
            return baseName;
        }
        // Counting starts at 2 and ends only at the first name the checker reports free: 'a.mp4'
        // is tried as 'a (2).mp4', then 'a (3).mp4'.
        var dot = baseName.lastIndexOf('.');
        var stem = dot > 0 ? baseName.substring(0, dot) : baseName;
        var ext = dot > 0 ? baseName.substring(dot) : "";
        for (int i = 2; ; i++) {
            var candidate = stem + " (" + i + ")" + ext;
            if (!exists.exists(candidate)) {
                return candidate;
            }
        }
    }

    private static String extensionFromUrl(String url) {
        // The query and fragment are cut off before the last path segment is taken, so
        // '/x/file.MKV?t=1' yields 'mkv'.
        var query = FileNameUtil.indexOfFirst(url, '?', '#');
        var withoutQuery = query >= 0 ? url.substring(0, query) : url;
        int slash = withoutQuery.lastIndexOf('/');
        String last = slash >= 0 ? withoutQuery.substring(slash + 1) : withoutQuery;
        Matcher matcher = extensionPattern.matcher(last);
        if (!matcher.find()) {
            return null;
        }
        var ext = matcher.group(1).toLowerCase(Locale.US);
        // Page-type extensions give null, so callers fall back to the MIME type or mp4.
        boolean bad = ext.equals("php") || ext.equals("html") || ext.equals("htm") || ext.equals("aspx");
        return bad ? null : ext;
    }

    public static String withExtension(String fileName, String url, String contentType) {
        // The URL's extension wins over contentType. With neither, the name is returned unchanged;
        // otherwise any existing extension is replaced.
        String ext = FileNameUtil.extensionFromUrl(url == null ? "" : url);
        if (ext == null) {
            ext = extensionForMime(contentType);
        }
        if (ext == null) {
            return fileName;
        }
        int dot = fileName.lastIndexOf('.');
        var base = dot > 0 ? fileName.substring(0, dot) : fileName;
        return base + "." + ext;
    }
}
