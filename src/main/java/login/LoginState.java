/*
 * Immutable snapshot of the login screen, built only through package-private factories so each
 * Status carries just the fields it uses.
 */
package login;

import com.zenledor.android.network.model.security.LoginResponse;

public final class LoginState {

    public enum Status {
        IDLE, LOADING, ERROR, LOGGED_IN, DEVICE_LIMIT, RESET_SENT
    }

    public final Status status;

    /**
     * When null, code holds a string resource id for the error instead.
     */
    public final String message;

    /**
     * On LOGGED_IN this is a success message resource, or 0 when there is none.
     */
    public final int code;

    /**
     * Holds the failing field name for field errors and the submitted identifier for RESET_SENT;
     * it is null otherwise.
     */
    public final String detail;

    /**
     * Set only by deviceLimitState; null for every other status.
     */
    public final LoginResponse.DeviceLimit deviceLimit;

    private LoginState(Status status, String message, int code, String detail) {
        this(status, message, code, detail, null);
    }

    private LoginState(Status status, String message, int code, String detail,
                       LoginResponse.DeviceLimit deviceLimit) {
        this.status = status;
        this.message = message;
        this.code = code;
        this.detail = detail;
        this.deviceLimit = deviceLimit;
    }

    static LoginState idleState() {
        return new LoginState(Status.IDLE, null, 0, null);
    }

    static LoginState loadingState() {
        return new LoginState(Status.LOADING, null, 0, null);
    }

    static LoginState errorState(String message, int code) {
        return new LoginState(Status.ERROR, message, code, null);
    }

    static LoginState fieldErrorState(String message, int code, String field) {
        return new LoginState(Status.ERROR, message, code, field);
    }

    static LoginState loggedInState(int code) {
        return new LoginState(Status.LOGGED_IN, null, code, null);
    }

    /**
     * deviceLimit must be non-null, because its message is read to fill message.
     */
    static LoginState deviceLimitState(LoginResponse.DeviceLimit deviceLimit) {
        return new LoginState(Status.DEVICE_LIMIT, deviceLimit.message, 0, null,
                deviceLimit);
    }

    static LoginState resetSentState(String message, String identifier) {
        return new LoginState(Status.RESET_SENT, message, 0, identifier);
    }

}
