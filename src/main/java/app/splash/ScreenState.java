/*
 * An immutable value describing one splash render: a StateType plus only the payload that type
 * needs. It is built only through the package-private factories, which fix the progress for each
 * type and fill the matching payload field. Fields a type does not use stay null or 0.
 */
package app.splash;

import com.zenledor.android.network.model.update.UpdateVersion;

/**
 * One immutable snapshot of what the splash screen should render: a loading
 * progress, an error or gate, an update prompt, or a navigation order.
 * Produced by {@link SplashViewModel}.
 */
public final class ScreenState {

    /** The kinds of screen content the splash can show. */
    public static enum StateType {
        LOADING,
        ERROR,
        UPDATE_PROMPT,
        FORCED_UPDATE,
        REGION_BLOCKED,
        SESSION_REVOKED,
        NAVIGATE,
        GATE
    }

    /**
     * Decides which of the remaining fields are meaningful.
     */
    public final StateType type;
    /**
     * Progress percent. loading passes through the caller's value, updatePrompt uses 60, error
     * uses 0, and every other factory uses 100.
     */
    public final int progress;
    /**
     * A string resource id to show on arrival, or 0 for none. Only navigateWithDetail can set it
     * to a non-zero value.
     */
    public final int detail;
    /**
     * Non-null only for UPDATE_PROMPT.
     */
    public final UpdateVersion updateVersion;
    public final NavigationRules.Destination destination;
    public final NavigationRules.GateReason gate;

    /**
     * A shortcut for states that carry neither a gate nor a detail, which default to null and 0.
     */
    private ScreenState(StateType type, int progress, UpdateVersion updateVersion, NavigationRules.Destination destination) {
        this(type, progress, updateVersion, destination, null, 0);
    }

    static ScreenState error() {
        return new ScreenState(StateType.ERROR, 0, null, null);
    }

    static ScreenState forcedUpdate() {
        return new ScreenState(StateType.FORCED_UPDATE, 100, null, null);
    }

    static ScreenState gate(NavigationRules.GateReason reason) {
        // GATE is the only type that carries a reason.
        return new ScreenState(StateType.GATE, 100, null, null, reason, 0);
    }

    static ScreenState loading(int progress) {
        return new ScreenState(StateType.LOADING, progress, null, null);
    }

    static ScreenState navigate(NavigationRules.Destination destination) {
        return navigateWithDetail(destination, 0);
    }

    /**
     * navigate delegates here with detail 0, so both paths produce identical NAVIGATE states apart
     * from the message.
     */
    static ScreenState navigateWithDetail(NavigationRules.Destination destination, int detail) {
        return new ScreenState(StateType.NAVIGATE, 100, null, destination, null, detail);
    }

    static ScreenState regionBlocked() {
        return new ScreenState(StateType.REGION_BLOCKED, 100, null, null);
    }

    static ScreenState sessionRevoked() {
        return new ScreenState(StateType.SESSION_REVOKED, 100, null, null);
    }

    static ScreenState updatePrompt(UpdateVersion version) {
        return new ScreenState(StateType.UPDATE_PROMPT, 60, version, null);
    }

    private ScreenState(StateType type, int progress, UpdateVersion updateVersion, NavigationRules.Destination destination, NavigationRules.GateReason gate, int detail) {
        this.type = type;
        this.progress = progress;
        this.updateVersion = updateVersion;
        this.destination = destination;
        this.gate = gate;
        this.detail = detail;
    }
}
