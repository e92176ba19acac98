/*
 * Helpers for collectors and context switching. safeCollector wraps a collector in SafeCollector
 * unless it is a FlowCollectorAdapter or NoopFlowCollector. withContextUndispatched runs a block
 * directly on the calling thread with a context's thread-local elements installed. The $default
 * variant computes those elements when omitted.
 */
package flow;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.coroutines.jvm.internal.DebugProbesKt;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.TypeIntrinsics;
import kotlinx.coroutines.flow.FlowCollector;
import kotlinx.coroutines.internal.ThreadContextKt;

public abstract class SafeCollectorKt {

    public static final FlowCollector safeCollector(FlowCollector $this$safeCollector, CoroutineContext collectContext) {
        return wrapIfNeeded($this$safeCollector, collectContext);
    }

    public static final Object withContextUndispatched(CoroutineContext $this$withContextUndispatched, Object value, Object newContext, Function2 block, Continuation $completion) {
        // The elements are restored in finally, so they revert even if block throws. If block
        // suspends, the restore has already run on this thread.
        Object oldValue = ThreadContextKt.updateThreadContext($this$withContextUndispatched, newContext);

        Object result;
        try {
            // The wrapper forwards resumption to $completion but reports this context to the
            // block.
            ContinuationWrapper uCont = new ContinuationWrapper($completion, $this$withContextUndispatched);
            result = ((Function2) TypeIntrinsics.beforeCheckcastToFunctionOfArity(block, 2)).invoke(value, uCont);
        } finally {
            ThreadContextKt.restoreThreadContext($this$withContextUndispatched, oldValue);
        }

        if (result == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
            DebugProbesKt.probeCoroutineSuspended($completion);
        }

        return result;
    }

    public static Object withContextUndispatched$default(CoroutineContext context, Object value, Object newContext, Function2 block, Continuation completion, int mask, Object handler) {
        // Bit 4 marks newContext as omitted; it is then computed from the context's thread-context
        // elements.
        if ((mask & 4) != 0) {
            newContext = ThreadContextKt.threadContextElements(context);
        }

        return withContextUndispatched(context, value, newContext, block, completion);
    }

    private static FlowCollector wrapIfNeeded(FlowCollector collector, CoroutineContext collectContext) {
        // Any collector other than these two types is wrapped in a new SafeCollector bound to
        // collectContext.
        return !(collector instanceof FlowCollectorAdapter || collector instanceof NoopFlowCollector) ? new SafeCollector(collector, collectContext) : collector;
    }

}
