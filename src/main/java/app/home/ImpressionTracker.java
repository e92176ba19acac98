package app.home;

import analytics.events.PendingEventSet;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.zenledor.android.core.analytics.AnalyticsEvents;

import java.util.ArrayDeque;

/**
 * Collects the ids of home sections seen while tracking is on and reports
 * section clicks together with the most recently touched section and the
 * position of the touched item inside it.
 */
final class ImpressionTracker {

    private final PendingEventSet visible = new PendingEventSet();

    @Nullable
    private String focusedId;

    /**
     * A value of -1 means no item inside the touched section was hit.
     */
    private int focusedPosition = -1;

    private boolean tracking;

    private long lastTouchTime;

    /**
     * Breadth-first search for the first RecyclerView below the given view, skipping the view
     * itself. Returns null when there is none.
     */
    private static RecyclerView findNestedRecyclerView(View view) {
        ArrayDeque<View> queue = new ArrayDeque<>();
        queue.add(view);
        while (!queue.isEmpty()) {
            View current = queue.poll();
            if (current != view && current instanceof RecyclerView) {
                return (RecyclerView) current;
            }
            if (current instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) current;
                for (int i = 0; i < group.getChildCount(); i++) {
                    queue.add(group.getChildAt(i));
                }
            }
        }
        return null;
    }

    /**
     * Section ids are collected only while tracking is on.
     */
    private void trackItem(HomeSection section) {
        if (tracking) visible.add(section.id);
    }

    private void recordTouch(RecyclerView list, SectionAdapter adapter,
                             MotionEvent event) {
        View child = list.findChildViewUnder(event.getX(), event.getY());
        if (child == null) return;
        HomeSection section = adapter.sectionAt(list.getChildAdapterPosition(child));
        focusedId = section == null ? null : section.id;
        // Reset before the nested lookup, so a touch that misses every inner item leaves -1.
        focusedPosition = -1;
        lastTouchTime = SystemClock.elapsedRealtime();
        RecyclerView inner = findNestedRecyclerView(child);
        if (inner != null) {
            // The inner list is hit-tested in its own coordinates: the raw screen point minus its
            // screen location. For example, raw x 500 with the list at x 120 gives 380.
            int[] location = new int[2];
            inner.getLocationOnScreen(location);
            View row = inner.findChildViewUnder(event.getRawX() - location[0],
                    event.getRawY() - location[1]);
            focusedPosition = row == null ? -1 : inner.getChildAdapterPosition(row);
        }
    }

    /** Registers the section callback and the touch hook that records the touched section. */
    void attach(RecyclerView list, SectionAdapter adapter) {
        adapter.setClickListener(this::trackItem);
        list.addOnItemTouchListener(new RecyclerView.SimpleOnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                // Only ACTION_DOWN is recorded, and the hook returns false for every event.
                if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    ImpressionTracker.this.recordTouch(rv, adapter, e);
                }
                return false;
            }
        });
    }

    /**
     * Fires the analytics event for a click. The touched section and
     * position are only attached when the last touch is at most three seconds
     * old; otherwise the event fires with a null section id and -1 position.
     */
    void reportClick(String itemId, String sectionId) {
        // A touch at 10000 ms followed by a click at 12500 ms counts as recent, while a click at
        // 13001 ms does not.
        boolean recent = SystemClock.elapsedRealtime() - lastTouchTime
                <= 3000L;
        AnalyticsEvents.trackHomeSectionClick(recent ? focusedId : null,
                recent ? focusedPosition : -1, itemId, sectionId);
    }

    /** Flushes the accumulated impressions once and stops the collection. */
    void stopTracking() {
        // The guard ensures repeated calls flush the impressions only once.
        if (!tracking) return;
        tracking = false;
        AnalyticsEvents.trackHomeImpressions(visible.drain());
    }

    /** Seeds the set with the currently shown sections and resumes. */
    void startTracking(RecyclerView list, SectionAdapter adapter) {
        // If tracking is already on, nothing is reseeded. With a null list or adapter, tracking
        // still starts but nothing is seeded.
        if (tracking) return;
        tracking = true;
        if (list == null || adapter == null) return;
        for (int i = 0; i < list.getChildCount(); i++) {
            HomeSection section =
                    adapter.sectionAt(list.getChildAdapterPosition(list.getChildAt(i)));
            if (section != null) visible.add(section.id);
        }
    }
}
