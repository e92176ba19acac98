/*
 * Immutable snapshot of the remote's enabled, paired and active flags plus the latest report.
 * fromResponse keeps the report only when all three flags are set, and isReady also needs a
 * report, so a ready state always carries one.
 */
package app.tvremote;

import com.zenledor.android.network.model.tv.TvRemoteResponse;
import com.zenledor.android.network.model.tv.TvReport;

public final class TvRemoteState {

    private static final TvRemoteState EMPTY = new TvRemoteState(false, false, false, null);

    public final boolean enabled;
    public final boolean paired;
    public final boolean active;
    public final TvReport report;

    private TvRemoteState(boolean enabled, boolean paired, boolean active, TvReport report) {
        this.enabled = enabled;
        this.paired = paired;
        this.active = active;
        this.report = report;
    }

    public static TvRemoteState empty() {
        return EMPTY;
    }

    static TvRemoteState fromResponse(TvRemoteResponse response) {
        boolean room = response.enabled && response.paired && response.active;
        return new TvRemoteState(response.enabled, response.paired, response.active,
                room ? response.report : null);
    }

    public boolean isReady() {
        return enabled && paired && active && report != null;
    }

    /**
     * Keeps the three flags and replaces only the report.
     */
    TvRemoteState withReport(TvReport report) {
        return new TvRemoteState(enabled, paired, active, report);
    }
}
