/*
 * Supplies transitions for loaded drawables: none for memory-cache hits, otherwise one
 * CrossFadeTransition built on first use and reused afterwards.
 */
package app.image.transition;

import source.DataSource;

public class DrawableTransitionFactory implements TransitionFactory {
    private final boolean crossFade;
    private final int duration;
    private CrossFadeTransition crossFadeTransition;

    /**
     * Default duration is 300, passed to TransitionDrawable.startTransition as milliseconds.
     */
    public static class Builder {
        private boolean crossFade;
        private final int duration;

        public Builder() {
            this(300);
        }

        public DrawableTransitionFactory build() {
            return new DrawableTransitionFactory(this.duration, this.crossFade);
        }

        public Builder(int duration) {
            this.duration = duration;
        }
    }

    /**
     * Protected, so instances come from the Builder or a subclass.
     */
    protected DrawableTransitionFactory(int duration, boolean crossFade) {
        this.duration = duration;
        this.crossFade = crossFade;
    }

    /**
     * Created lazily and then shared by every non-cached load through this factory.
     */
    private Transition getCrossFadeTransition() {
        if (this.crossFadeTransition == null) {
            this.crossFadeTransition = new CrossFadeTransition(this.duration, this.crossFade);
        }
        return this.crossFadeTransition;
    }

    @Override
    public Transition build(DataSource dataSource, boolean isFirstResource) {
        // Images served from the memory cache are shown without animation
        return dataSource == DataSource.MEMORY_CACHE ? NoTransition.getTransition() : getCrossFadeTransition();
    }
}
