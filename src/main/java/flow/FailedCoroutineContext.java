/*
 * Pairs a Throwable with a coroutine context. The four context operations return exactly what the
 * wrapped context returns.
 */
package flow;

import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function2;

/* Carries a failure while delegating all context operations to the wrapped context. */
public final class FailedCoroutineContext implements CoroutineContext {

    /**
     * Public and final, so code holding this type can read the failure directly.
     */
    public final Throwable failure;

    private final CoroutineContext $$delegate;

    public FailedCoroutineContext(Throwable failure, CoroutineContext context) {
        this.$$delegate = context;
        this.failure = failure;
    }

    /**
     * The returned context comes from the wrapped context alone, so this failure is not attached
     * to it. The same holds for minusKey.
     */
    @Override
    public CoroutineContext plus(CoroutineContext context) {
        return $$delegate.plus(context);
    }

    @Override
    public CoroutineContext.Element get(CoroutineContext.Key key) {
        return $$delegate.get(key);
    }

    @Override
    public Object fold(Object initial, Function2 operation) {
        return $$delegate.fold(initial, operation);
    }

    @Override
    public CoroutineContext minusKey(CoroutineContext.Key key) {
        return $$delegate.minusKey(key);
    }
}
