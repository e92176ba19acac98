/*
 * Immutable pair of a string value and its long timestamp.
 */
package analytics.events;

public final class TimedValue {
    public final long timestamp;
    public final String value;

    public TimedValue(long timestamp, String value) {
        this.timestamp = timestamp;
        this.value = value;
    }
}
