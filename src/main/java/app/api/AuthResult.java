/*
 * Turns the answer to a notify-my-phone request from the TV into one of three results that the
 * screen branches on. Only failures go through fromError; a success is built as Success elsewhere.
 */
package app.api;

import app.network.LoadError;

/**
 * Outcome of asking the server to notify the user's phone from the TV: sent, refused because the
 * last notice was too recent, or refused because no phone app is signed in to the account.
 */
public abstract class AuthResult {

    /** Maps a failed notify call to its result; any other failure counts as no reachable app. */
    public static AuthResult fromError(LoadError error) {
        // The server's text is kept only for SERVER_MESSAGE errors; network and other failures
        // give a null message.
        String message = error.getType() == LoadError.ErrorType.SERVER_MESSAGE ? error.getMessage() : null;
        String reason = error.getReason();
        // Both reasons count as too soon; any other reason, including none, falls through to
        // NoApp.
        if ("too_soon".equals(reason) || "rate_limited".equals(reason)) {
            return new TooSoon(message);
        }
        return new NoApp(message);
    }

    public static final class Success extends AuthResult {
    }

    public static final class TooSoon extends AuthResult {
        public final String message;

        TooSoon(String message) {
            this.message = message;
        }
    }

    public static final class NoApp extends AuthResult {
        public final String message;

        NoApp(String message) {
            this.message = message;
        }
    }
}
