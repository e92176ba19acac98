/*
 * Keeps deep-link actions in a SavedStateHandle, which survives process recreation. offer and
 * consumeOffered hold a single waiting action that each new offer replaces. handleOnce runs an
 * action at most once for the life of the saved state.
 */
package app.deeplink;

import androidx.lifecycle.SavedStateHandle;

public final class PendingActionStore {
    private static final String KEY_DONE = "pending_action_done";
    private static final String KEY_OFFERED = "pending_action_offered";
    private final SavedStateHandle store;

    public interface PendingActionHandler {
        void handle(String action);
    }

    public PendingActionStore(SavedStateHandle store) {
        this.store = store;
    }

    public void offer(String action) {
        // Null, empty and "open" are not stored, so they never reach a handler.
        if (action == null || action.isEmpty() || "open".equals(action)) {
            return;
        }
        this.store.set(KEY_OFFERED, action);
    }

    public void consumeOffered(PendingActionHandler handler) {
        String offered = (String) this.store.get(KEY_OFFERED);
        if (offered != null) {
            // The key is removed before the handler runs, so a later consumeOffered call finds
            // nothing unless a new action is offered.
            this.store.remove(KEY_OFFERED);
            handler.handle(offered);
        }
    }

    public void handleOnce(String action, PendingActionHandler handler) {
        if (action == null || action.isEmpty() || "open".equals(action)) {
            return;
        }
        Boolean done = (Boolean) this.store.get(KEY_DONE);
        // The done flag is set before the handler runs; once it is true, every later action is
        // skipped, even a different one.
        if (done == null || !done.booleanValue()) {
            this.store.set(KEY_DONE, true);
            handler.handle(action);
        }
    }
}
