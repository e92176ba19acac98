/*
 * Singleton continuation with an empty coroutine context. It ignores whatever result reaches
 * resumeWith, success or failure.
 */
package flow;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;

final class EmptyCollector implements Continuation {

    public static final EmptyCollector INSTANCE = new EmptyCollector();

    private static final CoroutineContext EMPTY_CONTEXT = EmptyCoroutineContext.INSTANCE;

    private EmptyCollector() {
    }

    @Override
    public CoroutineContext getContext() {
        return EMPTY_CONTEXT;
    }

    @Override
    public void resumeWith(Object result) {
    }

}
