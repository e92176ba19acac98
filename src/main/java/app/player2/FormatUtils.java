/*
 * Pure formatting helpers for the player UI: durations, sizes, progress percentages, audio track
 * labels and playback speed labels. A fixed table of speed steps goes with them. Every format uses
 * the US locale, so decimals always use a dot.
 */
package app.player2;

import java.util.Locale;

public abstract class FormatUtils {
    /**
     * Kept in ascending order; nearestSpeedIndex returns positions in this array.
     */
    public static final float[] SPEED_STEPS = {0.5f, 0.75f, 1.0f, 1.25f, 1.5f, 2.0f};

    /**
     * Negative input is clamped to zero. For example, 3,725,000 ms is 3725 s, which gives
     * "1:02:05", and 65,000 ms gives "1:05". Minutes are unpadded when there are no hours.
     */
    public static String formatDuration(long durationMillis) {
        String format;
        long totalSeconds = Math.max(0L, durationMillis) / 1000;
        long hours = totalSeconds / 3600;
        long minutes = (totalSeconds % 3600) / 60;
        long seconds = totalSeconds % 60;
        if (hours > 0) {
            format = String.format(Locale.US, "%d:%02d:%02d", Long.valueOf(hours), Long.valueOf(minutes), Long.valueOf(seconds));
        } else {
            format = String.format(Locale.US, "%d:%02d", Long.valueOf(minutes), Long.valueOf(seconds));
        }
        return format;
    }

    /**
     * Truncates toward zero: 119,999 ms gives 1.
     */
    public static long toMinutes(long durationMillis) {
        return Math.max(0L, durationMillis) / 60000;
    }

    /**
     * Capped at 99, so finished playback never shows 100; 59,900 of 60,000 gives 99. A
     * non-positive position or duration gives 0.
     */
    public static int percentOf(long positionMs, long durationMs) {
        if (durationMs > 0 && positionMs > 0) {
            return (int) Math.min(99L, (positionMs * 100) / durationMs);
        }
        return 0;
    }

    /**
     * Uses binary megabytes. For example, 5,242,880 bytes gives "5.0 MB", 15.6 MiB rounds to "16
     * MB" and 2048 MiB gives "2.0 GB". Zero or negative sizes give "".
     */
    public static String formatSize(long bytes) {
        if (bytes <= 0) {
            return "";
        }
        double d = bytes / 1048576.0d;
        if (d >= 1024.0d) {
            String format = String.format(Locale.US, "%.1f GB", Double.valueOf(d / 1024.0d));
            return format;
        }
        if (d >= 10.0d) {
            return Math.round(d) + " MB";
        }
        String format2 = String.format(Locale.US, "%.1f MB", Double.valueOf(d));
        return format2;
    }

    /**
     * Joins codec and layout with a space and drops whichever is empty. ("audio/ac3", 6) gives
     * "AC3 5.1", an unknown MIME with 2 channels gives "2.0", and both unknown gives "".
     */
    public static String audioDescription(String codecMime, int channelCount) {
        String codecName = codecName(codecMime);
        String layout = channelLayout(channelCount);
        return codecName.isEmpty() ? layout : !layout.isEmpty() ? codecName + " " + layout : codecName;
    }

    /**
     * Null or unlisted MIME types give "", which audioDescription then omits.
     */
    private static String codecName(String mime) {
        if (mime == null) {
            return "";
        }
        switch (mime) {
            case "audio/ac4":
                return "AC4";
            case "audio/flac":
                return "FLAC";
            case "audio/vorbis":
                return "Vorbis";
            case "audio/vnd.dts":
            case "audio/vnd.dts.hd":
                return "DTS";
            case "audio/mp4a-latm":
                return "AAC";
            case "audio/ac3":
                return "AC3";
            case "audio/eac3-joc":
            case "audio/eac3":
                return "E-AC3";
            case "audio/true-hd":
                return "TrueHD";
            case "audio/mpeg":
                return "MP3";
            case "audio/opus":
                return "Opus";
            default:
                return "";
        }
    }

    /**
     * Three channels are labelled 2.1. Other unlisted positive counts become "N.0", for example 4
     * gives "4.0", and zero or negative counts give "".
     */
    private static String channelLayout(int channels) {
        if (channels == 1) {
            return "1.0";
        }
        if (channels == 2) {
            return "2.0";
        }
        if (channels == 3) {
            return "2.1";
        }
        if (channels == 6) {
            return "5.1";
        }
        if (channels == 8) {
            return "7.1";
        }
        if (channels > 0) {
            return channels + ".0";
        }
        return "";
    }

    /**
     * Formats to two decimals and then strips trailing zeros and a bare dot, but only while a dot
     * remains. So 1.0 becomes "1.00", then "1", then "1x"; 0.5 gives "0.5x"; 1.25 gives "1.25x".
     */
    public static String formatSpeed(float speed) {
        String format = String.format(Locale.US, "%.2f", Float.valueOf(speed));
        while (format.contains(".") && (format.endsWith("0") || format.endsWith("."))) {
            format = format.substring(0, format.length() - 1);
        }
        return format + "x";
    }

    /**
     * Linear scan that replaces the best index only on a strictly smaller distance, so ties go to
     * the lower step. 0.625 is equally far from 0.5 and 0.75 and returns 0, while 3.0 returns 5.
     */
    public static int nearestSpeedIndex(float speed) {
        int best = 0;
        int i = 1;
        while (true) {
            float[] steps = SPEED_STEPS;
            if (i >= steps.length) {
                return best;
            }
            if (Math.abs(steps[i] - speed) < Math.abs(SPEED_STEPS[best] - speed)) {
                best = i;
            }
            i++;
        }
    }
}
