package app.browse;

import app.util.TextFormatter;

import com.zenledor.android.models.home_content.Video;

/** Maps the feed's [Video] into a [PosterItem] card. */
public class VideoMapper {

    private final String ongoingLabel;

    private final String endedLabel;

    public VideoMapper(String ongoing, String ended) {
        ongoingLabel = ongoing;
        endedLabel = ended;
    }

    /** Returns the trimmed rating if it is a positive number, else an empty string. */
    public static String parseRating(String raw) {
        String trimmed = nonNull(raw).trim();
        try {
            float value = Float.parseFloat(trimmed);
            // The negated comparison also rejects NaN, as well as zero and negative values.
            if (!(value > 0f)) {
                return "";
            }
            // The trimmed text is returned as given, so "7.50" stays "7.50" and is not
            // reformatted.
            return trimmed;
        } catch (NumberFormatException notANumber) {
            return "";
        }
    }

    /** Maps a video into a card model. */
    public PosterItem toVideoCard(Video source) {
        // Only the exact string "1" marks a series. Series show their play status and movies show
        // their genre.
        boolean series = "1".equals(source.getIsTvseries());
        String detail = series ? statusLabel(source.getPlayStatus()) : source.getGenre();
        PosterItem card = new PosterItem(
                nonNull(source.getVideosId()),
                series ? "series" : "movie",
                nonNull(source.getTitle()).trim(),
                nonNull(source.getPosterUrl()),
                parseRating(source.getimdbrating()),
                joinMeta(parseYear(source.getRelease()), detail),
                "true".equalsIgnoreCase(source.getisPersian()) || "1".equals(source.getisPersian()),
                "1".equals(source.getIsSubbed()),
                nonNull(source.getBestQuality()).trim());
        return card;
    }

    /** Takes the first four characters of the release string as the year, in local digits. */
    public static String parseYear(String raw) {
        String trimmed = nonNull(raw).trim();
        if (trimmed.length() < 4) {
            return "";
        }
        // Example: "2019-05-01" gives "2019", converted to local digits.
        return TextFormatter.toLocalDigits(trimmed.substring(0, 4));
    }

    private String statusLabel(String code) {
        if ("ongoing".equals(code)) {
            return ongoingLabel;
        }
        if ("ended".equals(code)) {
            return endedLabel;
        }
        // An unknown status gives an empty label, so joinMeta shows only the year.
        return "";
    }

    /** Joins the year and detail with the middle dot, skipping an absent side. */
    private static String joinMeta(String year, String detail) {
        String head = nonNull(year).trim();
        String tail = nonNull(detail).trim();
        if (head.isEmpty()) {
            return tail;
        }
        if (tail.isEmpty()) {
            return head;
        }
        // Example: "2019" and "Drama" give "2019 · Drama".
        return head + " · " + tail;
    }

    private static String nonNull(String value) {
        if (value == null) {
            return "";
        }
        return value;
    }
}
