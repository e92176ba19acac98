package flow;

import kotlinx.coroutines.flow.FlowCollector;

/* Thrown to stop collecting a flow once no more elements are needed;
 * it remembers the collector that requested the stop.
 */
public final class FlowAbortException extends java.util.concurrent.CancellationException {

    public final transient FlowCollector collector;

    public FlowAbortException(FlowCollector flowCollector) {
        super("Flow was aborted, no more elements needed");
        this.collector = flowCollector;
    }

    /**
     * The stack trace is kept empty because this exception only signals a stop, so capturing
     * frames would be wasted work.
     */
    public Throwable fillInStackTrace() {
        this.setStackTrace(new StackTraceElement[0]);
        return this;
    }

}
