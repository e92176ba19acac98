/*
 * Mutable row of the analytics queue: sequence number, JSON text and creation time.
 */
package analytics.events;

public class QueuedEvent {

    public long createdAt;

    public String json = "";

    public long seq;
}
