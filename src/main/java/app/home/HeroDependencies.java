/*
 * Extends the shared home bundle with two listener sets for the hero carousel.
 */
package app.home;

import com.bumptech.glide.RequestManager;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Home dependencies plus the hero carousel's hooks: pages attach a visibility listener and a
 * refresh task while they are shown and detach them when recycled.
 */
public class HeroDependencies extends AppDependencies {

    /** Told when the hero row becomes visible or hidden. */
    public interface HeroActions {
        void onVisibilityChanged(boolean visible);
    }

    /**
     * Copy-on-write sets let listeners be added or removed while a set is being iterated. Adding
     * the same object twice keeps a single entry.
     */
    private final Set<HeroActions> actions = new CopyOnWriteArraySet<>();
    /**
     * Removal relies on equals, so the same Runnable instance passed to attachRefresh must be
     * passed to detachRefresh.
     */
    private final Set<Runnable> refreshTasks = new CopyOnWriteArraySet<>();

    public HeroDependencies(HomeListener listener, RequestManager imageLoader) {
        super(listener, imageLoader);
    }

    public void attachActions(HeroActions listener) {
        actions.add(listener);
    }

    public void detachActions(HeroActions listener) {
        actions.remove(listener);
    }

    public void attachRefresh(Runnable task) {
        refreshTasks.add(task);
    }

    public void detachRefresh(Runnable task) {
        refreshTasks.remove(task);
    }
}
