/*
 * Keeps a map from reason code to handler lists, filled by register and read by dispatch.
 */
package app.network;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Routes API errors that concern the whole app (for example update_required) to the handlers
 * registered for their reason code. ErrorInterceptor dispatches them from the HTTP thread.
 */
public final class ErrorDispatcher {

    public interface Handler {
        void onError(LoadError error);
    }

    private final Map<String, List<Handler>> handlers = new HashMap<>();

    public synchronized void register(String reason, Handler handler) {
        // Handlers are appended in order, so registering one twice makes it run twice.
        handlers.computeIfAbsent(reason, key -> new ArrayList<>()).add(handler);
    }

    /**
     * Runs the handlers registered for the error's reason; true if any ran.
     */
    public boolean dispatch(LoadError error) {
        List<Handler> targets;
        synchronized (this) {
            // An error without a reason never matches any handler.
            List<Handler> registered = error.getReason() == null ? null : handlers.get(error.getReason());
            if (registered == null || registered.isEmpty()) return false;
            // The list is copied under the lock and the handlers run outside it. A handler can
            // therefore register or clear without deadlock or concurrent modification.
            targets = new ArrayList<>(registered);
        }
        for (Handler handler : targets) {
            handler.onError(error);
        }
        return true;
    }

    public synchronized void clear() {
        handlers.clear();
    }
}
