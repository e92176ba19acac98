package com.zenledor.android.feature.downloads;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the latest token per title. Issuing a new token replaces the old one,
 * so calls made with an older token are refused. Tokens are compared by identity.
 */
public final class RequestTokens {
    private final Map<Long, Object> tokens = new HashMap<>();

    /**
     * Replaces any older token, so holders of the old one are refused from now on.
     */
    public synchronized Object newToken(long titleId) {
        var token = new Object();
        tokens.put(titleId, token);
        return token;
    }

    /** True only while {@code token} is still the live request for the title. */
    public synchronized boolean isCurrent(long titleId, Object token) {
        return tokens.get(titleId) == token;
    }

    /**
     * A stale holder cannot remove a newer request's token; entries leave the map only through
     * this method.
     */
    public synchronized boolean removeIfCurrent(long titleId, Object token) {
        if (tokens.get(titleId) != token) {
            return false;
        }
        tokens.remove(titleId);
        return true;
    }

    /**
     * Atomically runs {@code action} and returns its result if {@code token} is
     * still the title's live request, or 0 otherwise. Using this instead of a
     * check-then-act sequence means a newer request cannot slip in between.
     */
    public synchronized int runIfCurrent(long titleId, Object token, TokenAction action) {
        return tokens.get(titleId) == token ? action.run() : 0;
    }

    public interface TokenAction {
        int run();
    }
}
