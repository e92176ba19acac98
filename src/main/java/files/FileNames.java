/*
 * Builds a save name for a downloaded gallery image and maps such names back to a MIME type.
 * makeName keeps only the extensions that mimeTypeOf knows, so every name it returns maps to a
 * real image type, with jpg as the fallback on both sides.
 */
package files;

import java.util.Locale;

/** File names and MIME types for images saved from the gallery. */
public final class FileNames {

    private FileNames() {
    }

    /**
     * "IMG_" plus the time and the image's own extension, read from the URL path (query and
     * fragment left out); "jpg" when it has none that is known.
     */
    public static String makeName(String url, long timeMillis) {
        // A null url is read as empty and so gives the jpg name, e.g. timeMillis 123 gives
        // "IMG_123.jpg".
        String path = url == null ? "" : url;
        int cut = path.length();
        int query = path.indexOf('?');
        int fragment = path.indexOf('#');
        if (query >= 0) cut = Math.min(cut, query);
        if (fragment >= 0) cut = Math.min(cut, fragment);
        path = path.substring(0, cut);
        String ext = "jpg";
        int slash = path.lastIndexOf('/');
        int dot = path.lastIndexOf('.');
        // The dot must come after the last slash, so a dot only in the host name keeps jpg, and
        // must not be the last character; "a/photo.PNG?w=2" gives "png".
        if (dot > slash && dot < path.length() - 1) {
            String candidate = path.substring(dot + 1).toLowerCase(Locale.ROOT);
            if (candidate.equals("jpg") || candidate.equals("jpeg") || candidate.equals("png")
                    || candidate.equals("webp") || candidate.equals("gif")) {
                ext = candidate;
            }
        }
        return "IMG_" + timeMillis + "." + ext;
    }

    public static String mimeTypeOf(String fileName) {
        String lower = fileName == null ? "" : fileName.toLowerCase(Locale.ROOT);
        if (lower.endsWith(".png")) return "image/png";
        if (lower.endsWith(".webp")) return "image/webp";
        if (lower.endsWith(".gif")) return "image/gif";
        // Anything else, including ".jpg", ".jpeg" and a null name, is reported as JPEG.
        return "image/jpeg";
    }
}
