/*
 * Singleton factory whose lookup returns null every time, so createInputMerger falls back to the
 * default factory for every class name.
 */
package background.work;

public final class NoOpInputMergerFactory extends InputMergerFactory {
    public static final NoOpInputMergerFactory INSTANCE = new NoOpInputMergerFactory();

    private NoOpInputMergerFactory() {
    }

    @Override
    public InputMerger findInputMerger(String className) {
        return null;
    }
}
