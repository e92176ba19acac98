/*
 * Singleton collector that drops every emitted value and returns Unit at once, never suspending.
 * SafeCollectorKt returns it unwrapped.
 */
package flow;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlinx.coroutines.flow.FlowCollector;

public final class NoopFlowCollector implements FlowCollector {

    public static final NoopFlowCollector INSTANCE = new NoopFlowCollector();

    private NoopFlowCollector() {
    }

    public Object emit(Object o, Continuation $completion) {
        return Unit.INSTANCE;
    }
}
