/*
 * Turns a TV playback report that may be null into the remote's display values; every helper
 * treats a null report or null field as empty.
 */
package app.tvremote;

import com.zenledor.android.network.model.tv.TvReport;

/**
 * Texts the phone's remote shows for the TV's playback report.
 */
final class TvReportFormatter {

    private TvReportFormatter() {
    }

    static String titleOf(TvReport report) {
        return report == null || report.title == null ? "" : report.title;
    }

    /** The device label, followed by the report's episode line when there is one. */
    static String formatDevice(String prefix, TvReport report) {
        String line = report == null ? null : report.subtitleLine;
        // A blank episode line leaves the prefix as it is; otherwise the trimmed line follows a
        // middle dot, so "Living room" and " S1 E2 " give "Living room · S1 E2".
        return line == null || line.trim().isEmpty() ? prefix : prefix + " \u00b7 " + line.trim();
    }

    /** True unless the TV reports that it is playing. */
    static boolean isPaused(TvReport report) {
        return report == null || !TvReport.PLAYING.equals(report.state);
    }
}
