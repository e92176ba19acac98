/*
 * Flow operator that collects its upstream flow straight into the given collector. It can be
 * re-created with a different context, capacity and overflow policy.
 */
package flow;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlinx.coroutines.channels.BufferOverflow;
import kotlinx.coroutines.flow.Flow;
import kotlinx.coroutines.flow.FlowCollector;

public final class FlowCollectOperator extends ChannelFlowOperator {

    public FlowCollectOperator(Flow flow, CoroutineContext ctx, int bufferSize, BufferOverflow onOverflow) {
        super(flow, ctx, bufferSize, onOverflow);
    }

    /**
     * Keeps the same upstream flow; only the three channel settings come from the arguments.
     */
    @Override
    protected ChannelFlow create(CoroutineContext context, int capacity, BufferOverflow onBufferOverflow) {
        return new FlowCollectOperator(this.flow, context, capacity, onBufferOverflow);
    }

    /**
     * A suspended upstream collect returns the marker unchanged; any completed result is replaced
     * by Unit.
     */
    @Override
    protected Object collectTo(FlowCollector scope, Continuation $completion) {
        Object result = this.flow.collect(scope, $completion);
        Object x = IntrinsicsKt.getCOROUTINE_SUSPENDED();
        return result == x ? result : Unit.INSTANCE;
    }

    /**
     * Overload for default arguments: bit 2 selects EmptyCoroutineContext, bit 4 the capacity -3,
     * and bit 8 BufferOverflow.SUSPEND. Mask 6 replaces context and capacity but keeps onOverflow.
     */
    public FlowCollectOperator(Flow flow, CoroutineContext ctx, int bufferSize, BufferOverflow onOverflow, int mask, DefaultConstructorMarker marker) {
        this(flow, (mask & 2) != 0 ? EmptyCoroutineContext.INSTANCE : ctx, (mask & 4) != 0 ? -3 : bufferSize, (mask & 8) != 0 ? BufferOverflow.SUSPEND : onOverflow);
    }

}
