/*
 * Flow that can be fused with a new context, buffer size and overflow policy.
 */
package flow;

import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.channels.BufferOverflow;
import kotlinx.coroutines.flow.Flow;

public interface FlowFuser extends Flow {

    Flow fuse(CoroutineContext context, int bufferSize, BufferOverflow onOverflow);

    abstract class DefaultImpls {
        /**
         * Fills omitted arguments from mask: bit 1 gives EmptyCoroutineContext, bit 2 the size -3,
         * and bit 4 BufferOverflow.SUSPEND. A non-null handler throws before fuse is called.
         */
        public static Flow fuse$default(FlowFuser fuser, CoroutineContext context, int bufferSize, BufferOverflow onOverflow, int mask, Object handler) {
            if (handler != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: fuse");
            }
            return fuser.fuse((mask & 1) != 0 ? EmptyCoroutineContext.INSTANCE : context, (mask & 2) != 0 ? -3 : bufferSize, (mask & 4) != 0 ? BufferOverflow.SUSPEND : onOverflow);
        }
    }
}
