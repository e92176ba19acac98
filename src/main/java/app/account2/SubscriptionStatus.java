/*
 * Turns either a server profile summary or the session's stored plan and expiry into one immutable
 * view model. The model holds a state, a progress value from 0 to 1, a count label with its hours
 * flag, a formatted renewal date and the plan title. fromSummary prefers the summary when one is
 * given and routes to none, unlimitedOf or create, and create decides between ending and active.
 * SubscriptionInput parses the session's seconds string into milliseconds for the fallback path.
 */
package app.account2;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.util.PersianDate;
import app.util.TextFormatter;

import com.zenledor.android.network.model.profile.ProfileSummary;

import java.util.TimeZone;

/** Maps subscription data to what the profile card shows. */
public final class SubscriptionStatus {

    public enum State {ACTIVE, ENDING, UNLIMITED, NONE}

    public final State state;
    public final float progress;
    public final String label;
    /**
     * True when label counts hours instead of days; unlimited plans and NONE set it to false.
     */
    public final boolean unlimited;
    public final String renewalDate;
    public final String planTitle;

    private SubscriptionStatus(
            State state,
            float progress,
            String label,
            boolean unlimited,
            String renewalDate,
            String planTitle) {
        this.state = state;
        this.progress = progress;
        this.label = label;
        this.unlimited = unlimited;
        this.renewalDate = renewalDate;
        this.planTitle = planTitle;
    }

    public static SubscriptionStatus fromSummary(@Nullable ProfileSummary.Subscription fromSummary,
                                                 @NonNull SubscriptionInput fromKomponent,
                                                 long nowMs,
                                                 @NonNull TimeZone zone) {
        if (fromSummary != null) {
            // An inactive summary gives NONE, whatever the session says.
            if (!fromSummary.active) return none();
            if (fromSummary.unlimited) return unlimitedOf(fromSummary.planTitle);
            // endsAt is in seconds; null becomes 0, which create turns into an empty renewal date.
            long endsAtMs = fromSummary.endsAt == null ? 0 : fromSummary.endsAt * 1000L;
            // The progress value is the remaining fraction. For example, daysLeft 10, hoursLeft 12
            // and totalDays 30 give 10.5 / 30 = 0.35.
            return create(fromSummary.daysLeft, fromSummary.hoursLeft,
                    fromSummary.daysLeft + fromSummary.hoursLeft / 24f,
                    fromSummary.totalDays, endsAtMs, fromSummary.planTitle, zone);
        }
        // A missing or unparseable end time parses to 0, which is never after now, so it gives
        // NONE. A past end time returns NONE before the lifetime check is reached.
        if (!fromKomponent.active || fromKomponent.endsAt <= nowMs) return none();
        if (fromKomponent.lifetime) return unlimitedOf(fromKomponent.plan);
        long remaining = fromKomponent.endsAt - nowMs;
        // Splits the remaining milliseconds into whole days and leftover hours against a fixed
        // 30-day total. For example, 190,800,000 ms gives 2 days, 5 hours and 2.21 days, so
        // progress is about 0.074 and the state is ENDING.
        return create((int) (remaining / 86_400_000L), (int) (remaining % 86_400_000L / 3_600_000L),
                remaining / 86_400_000f, 30, fromKomponent.endsAt, fromKomponent.plan, zone);
    }

    private static SubscriptionStatus none() {
        return new SubscriptionStatus(State.NONE, 0f, "", false, "", "");
    }

    private static SubscriptionStatus create(int days, int hours, float elapsedDays, int totalDays,
                                             long endsAtMs, String planTitle, TimeZone zone) {
        // A zero or negative total gives 0; any other ratio is clamped into 0..1.
        float progress = totalDays <= 0 ? 0f :
                Math.max(0f, Math.min(1f, elapsedDays / totalDays));
        String renewalDate = endsAtMs > 0
                ? PersianDate.fromMillis(endsAtMs, zone).formatFull()
                : "";
        // ENDING covers 3 days or fewer, including 0 days with hours left. The label never goes
        // below 0.
        boolean hour = days <= 0 && hours > 0;
        return new SubscriptionStatus(days <= 3 ? State.ENDING : State.ACTIVE, progress,
                TextFormatter.format(hour ? hours : Math.max(0, days)),
                hour, renewalDate, planTitle);
    }

    private static SubscriptionStatus unlimitedOf(String planTitle) {
        return new SubscriptionStatus(State.UNLIMITED, 1f, "", false, "", planTitle);
    }

    /** Subscription data from the session, used when no profile summary is available. */
    public static final class SubscriptionInput {
        final boolean active;
        final String plan;
        final long endsAt;
        final boolean lifetime;

        private SubscriptionInput(boolean active, String plan, long endsAtMs) {
            this.active = active;
            this.plan = plan;
            endsAt = endsAtMs;
            // Lifetime holds only when the end time equals exactly this constant; any other value
            // is treated as a dated plan.
            lifetime = endsAtMs == 2544518550000L;
        }

        public static SubscriptionInput parse(boolean active, String plan, @Nullable String endsAtSeconds) {
            long seconds = 0;
            if (endsAtSeconds != null) {
                try {
                    seconds = Long.parseLong(endsAtSeconds.trim());
                } catch (NumberFormatException ignored) {
                    // Treat invalid local data as an expired subscription.
                }
            }
            // A null plan becomes "", so planTitle is never null on this path.
            return new SubscriptionInput(active, plan == null ? "" : plan, seconds * 1000L);
        }
    }
}
