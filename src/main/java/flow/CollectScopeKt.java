/*
 * Builds a ScopedCollector from the caller's continuation and its context and passes it, as both
 * receiver and completion, with block to UndispatchedKt.b. A suspension-marker result is reported
 * to the debug probes before being returned.
 */
package flow;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.coroutines.jvm.internal.DebugProbesKt;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.intrinsics.UndispatchedKt;

public abstract class CollectScopeKt {

    public static final Object runInScope(Function2 block, Continuation $completion) {
        ScopedCollector collector = new ScopedCollector($completion.getContext(), $completion);
        Object result = UndispatchedKt.b(collector, collector, block);
        if (result == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
            DebugProbesKt.probeCoroutineSuspended($completion);
        }
        return result;
    }

}
