/*
 * Helpers for the TV remote. applyControl predicts the report a command will produce, so callers
 * can show it before the server answers. The other helpers turn report fields into seek bar
 * limits, time labels, volume percentages and error message ids.
 */
package app.tvremote;

import com.zenledor.android.R;
import com.zenledor.android.network.model.tv.TvReport;

import app.util.TextFormatter;

abstract class TvPlaybackHelper {

    /**
     * Works on base.copy() and returns it. An unknown action returns the copy with no field
     * changed.
     */
    static TvReport applyControl(TvReport base, String action, String value) {
        TvReport next = base.copy();
        switch (action) {
            case "toggle":
                next.state = TvReportFormatter.isPaused(base) ? "playing" : "paused";
                break;
            case "play":
                next.state = "playing";
                break;
            case "pause":
                next.state = "paused";
                break;
            case "seek_by":
                next.pos = clampPosition(base, base.pos + parseNumber(value));
                break;
            case "seek_to":
                next.pos = clampPosition(base, parseNumber(value));
                break;
            case "volume":
                // A 0 to 100 percentage becomes a 0 to 1 volume: "35" gives 0.35 and "150" clamps
                // to 1.0.
                next.vol = Math.max(0d, Math.min(100d, parseNumber(value))) / 100d;
                break;
            case "mute":
                next.muted = parseBoolean(value);
                break;
            case "fill":
                next.fill = parseBoolean(value);
                break;
            case "subtitle":
                if (next.tracks != null) next.tracks.textActive =
                        "off".equals(value) ? null : value;
                break;
            case "audio":
                if (next.tracks != null) next.tracks.audioActive = value;
                break;
            default:
                break;
        }
        return next;
    }

    private static double clampPosition(TvReport report, double target) {
        // With a known duration the target is clamped into [0, dur]; otherwise only negatives are
        // cut. For example, with dur 600, pos 595 and seek_by 10 the result is 600.
        return Math.max(0d, Math.min(report.dur > 0d ? report.dur : target, target));
    }

    static boolean isSeries(TvReport report) {
        return report.isSeries();
    }

    private static boolean parseBoolean(String value) {
        return "1".equals(value) || "true".equalsIgnoreCase(value);
    }

    static int errorMessageRes(TvReport report) {
        if ("needs_gesture".equals(report.state)) {
            return R.string.tv_remote_needs_gesture;
        }
        if ("error".equals(report.state)) {
            return R.string.tv_remote_error;
        }
        return 0;
    }

    /**
     * A null or unparseable value reads as 0, so a bad seek_by leaves the position unchanged.
     */
    private static double parseNumber(String value) {
        try {
            return value != null ? Double.parseDouble(value) : 0d;
        } catch (NumberFormatException ignored) {
            return 0d;
        }
    }

    static int seekMax(TvReport report) {
        return Math.max(1, (int) Math.floor(report.dur) - 1);
    }

    /**
     * Floors to whole seconds, and hours appear only when nonzero: 3725.6 gives 1:02:05, 65 gives
     * 1:05 and a negative value gives 0:00.
     */
    static String formatTime(double seconds) {
        long total = Math.max(0, (long) Math.floor(seconds));
        long hours = total / 3600;
        long minutes = (total % 3600) / 60;
        long remain = total % 60;
        StringBuilder result = new StringBuilder();
        if (hours > 0) {
            result.append(hours).append(":").append(twoDigits(minutes));
        } else {
            result.append(minutes);
        }
        result.append(":").append(twoDigits(remain));
        return TextFormatter.localizeDigits(result.toString());
    }

    private static String twoDigits(long value) {
        return value < 10 ? "0" + value : String.valueOf(value);
    }

    static int volumePercent(double volume) {
        return (int) Math.round(Math.max(0d, Math.min(1d, volume)) * 100d);
    }

    static final int SEEK_STEP = 10;
}
