/*
 * Builds a local PushMessage announcing a scheduled download, going through PushMessage.fromMap so
 * it gets the same validation and defaults as a received push.
 */
package push;

import java.util.HashMap;
import java.util.Map;

public abstract class ScheduledDownloadPush {
    public static PushMessage build(
            final String title,
            final String body,
            final long now) {
        final Map<String, String> data = new HashMap<>();
        // Version "1" is required by PushMessage; the id below divides now into whole minutes,
        // e.g. now 125000 gives "local-sched-2", so two calls within one minute share an id.
        data.put("v", "1");
        // one message id per minute
        data.put("m",
                "local-sched-" + (now / 60000L));
        data.put("cat", PushCategory.DOWNLOADS.getKey());
        data.put("type", "scheduled_download_started");
        data.put("t", title);
        data.put("b", body);
        data.put("a", "downloads");
        final PushMessage message = PushMessage.fromMap(data);
        // A null or empty title makes fromMap return null, which is turned into this exception.
        if (message == null) {
            throw new IllegalArgumentException("title must not be empty");
        }
        return message;
    }
}
