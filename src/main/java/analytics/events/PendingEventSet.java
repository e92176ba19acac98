/*
 * Collects distinct non-empty string ids in insertion order, up to 40; once full, new ids are
 * dropped until drain returns and clears everything. Both methods lock the instance, so adds and
 * drains never interleave.
 */
package analytics.events;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class PendingEventSet {
    private final Set ids = new LinkedHashSet();

    public synchronized void add(String id) {
        if (id != null) {
            if (!id.isEmpty() && this.ids.size() < 40) {
                this.ids.add(id);
            }
        }
    }

    public synchronized List drain() {
        ArrayList drained;
        drained = new ArrayList(this.ids);
        this.ids.clear();
        return drained;
    }
}
