package app.network;

/**
 * Application load failure categories.
 */
public final class LoadError {

    private final ErrorType type;
    /**
     * The HTTP status for HTTP errors, 0 for network errors, 200 for server messages.
     */
    private final int code;
    private final String message;
    private final Throwable cause;
    private final String reason;
    /**
     * The version code an update_required error asks for; null when the server gave none.
     */
    public Long requiredVersion;

    private LoadError(ErrorType type, int code, String message, Throwable cause, String reason) {
        this.type = type;
        this.code = code;
        this.message = message;
        this.cause = cause;
        this.reason = reason;
    }

    public static LoadError http(int statusCode) {
        return new LoadError(ErrorType.HTTP, statusCode, null, null, null);
    }

    public static LoadError network(Throwable cause) {
        // cause must be non-null; its message is copied and may itself be null.
        return new LoadError(ErrorType.NETWORK, 0, cause.getMessage(), cause, null);
    }

    public static LoadError serverMessage(String message) {
        // Code 200 because server messages arrive inside successful HTTP responses.
        return new LoadError(ErrorType.SERVER_MESSAGE, 200, message, null, null);
    }

    public static LoadError serverMessageWithReason(String message, String reason) {
        return new LoadError(ErrorType.SERVER_MESSAGE, 200, message, null, reason);
    }

    public ErrorType getType() {
        return type;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Returns the server's reason code, or null when absent.
     */
    public String getReason() {
        return reason;
    }

    /**
     * Returns true when this is a server-message error tagged with the given reason code.
     */
    public boolean hasReason(String code) {
        // code must be non-null; returns false whenever no reason was set.
        return code.equals(reason);
    }

    public boolean isNetwork() {
        return type == ErrorType.NETWORK;
    }

    /**
     * Returns true when no server message explains the failure (HTTP or network errors).
     */
    public boolean isGeneric() {
        return type != ErrorType.SERVER_MESSAGE;
    }

    public enum ErrorType {
        HTTP,
        NETWORK,
        SERVER_MESSAGE
    }
}
