/*
 * ScopeCoroutine built on the given context and continuation, whose override O passes the
 * exception to J and returns J's result.
 */
package flow;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.internal.ScopeCoroutine;

final class ScopedCollector extends ScopeCoroutine {

    public ScopedCollector(CoroutineContext ctx, Continuation uCont) {
        super(ctx, uCont);
    }

    @Override
    public boolean O(Throwable exception) {
        return J(exception);
    }

}
