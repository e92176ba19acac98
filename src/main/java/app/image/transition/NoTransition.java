/*
 * Transition that leaves the target untouched, offered as one shared instance and through a
 * factory that always returns it.
 */
package app.image.transition;

import source.DataSource;

public class NoTransition implements Transition {
    static final NoTransition INSTANCE = new NoTransition();
    private static final TransitionFactory NO_TRANSITION_FACTORY = new NoTransitionFactory();

    public static class NoTransitionFactory implements TransitionFactory {
        @Override
        public Transition build(DataSource dataSource, boolean isFirstResource) {
            return NoTransition.INSTANCE;
        }
    }

    public static Transition getTransition() {
        return INSTANCE;
    }

    public static TransitionFactory getFactory() {
        return NO_TRANSITION_FACTORY;
    }

    @Override
    public boolean transition(Object data, TransitionTarget target) {
        // Returns false to report that nothing was applied; the target is not changed.
        return false;
    }
}
