/*
 * Resolves an InputMerger by class name: findInputMerger is tried first, and a null result falls
 * back to DefaultInputMergerFactory.createDefault.
 */
package background.work;

public abstract class InputMergerFactory {

    public final InputMerger createInputMerger(String className) {
        InputMerger findInputMerger = findInputMerger(className);
        return findInputMerger == null ? DefaultInputMergerFactory.createDefault(className) : findInputMerger;
    }

    public abstract InputMerger findInputMerger(String className);
}
