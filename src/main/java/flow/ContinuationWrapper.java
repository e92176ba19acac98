/*
 * Continuation that forwards every resumption to a delegate but reports its own supplied context
 * instead of the delegate's.
 */
package flow;

import i7.e_2;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;

final class ContinuationWrapper implements Continuation, e_2 {

    private final Continuation delegateCollector;
    private final CoroutineContext context;

    public ContinuationWrapper(Continuation delegate, CoroutineContext context) {
        this.delegateCollector = delegate;
        this.context = context;
    }

    public CoroutineContext getContext() {
        return this.context;
    }

    /**
     * Returns the delegate only when it implements e_2, otherwise null.
     */
    public e_2 g() {
        return delegateCollector instanceof e_2 ?
                (e_2) delegateCollector : null;
    }

    public void resumeWith(Object result) {
        this.delegateCollector.resumeWith(result);
    }

}
