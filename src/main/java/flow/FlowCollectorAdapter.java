/*
 * Adapts a u_2 value to FlowCollector: emit passes the value and continuation to delegate.m. It
 * returns the suspension marker unchanged and Unit otherwise. SafeCollectorKt leaves collectors of
 * this type unwrapped.
 */
package flow;

import C7.u_2;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlinx.coroutines.flow.FlowCollector;

public final class FlowCollectorAdapter implements FlowCollector {

    private final u_2 delegate;

    public FlowCollectorAdapter(u_2 delegate) {
        this.delegate = delegate;
    }

    public Object emit(Object value, Continuation $completion) {
        Object result = this.delegate.m(value, $completion);
        Object suspended = IntrinsicsKt.getCOROUTINE_SUSPENDED();
        return result == suspended ? result : Unit.INSTANCE;
    }
}
