/*
 * Rethrows the abort exception unless its recorded collector is the very same object as owner.
 */
package flow;

import kotlinx.coroutines.flow.FlowCollector;

public abstract class FlowExceptionsKt {

    public static final void ensureOwnedBy(FlowAbortException e, FlowCollector owner) {
        if (e.collector != owner) {
            throw e;
        }
    }

}
