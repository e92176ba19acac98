package app.splash;

/** Pure decision rules for the splash routing. */
public abstract class NavigationRules {

    /** High-level destinations the splash can hand off to. */
    public static enum Destination {
        DETAILS,
        MAIN,
        LOGIN
    }

    /** Why {@link #gateReason} says the app must be gated at launch. */
    public static enum GateReason {
        UNOFFICIAL,
        BLOCKED
    }

    /** Picks the start destination: details wins, then login when it is required and missing, else main. */
    public static Destination startDestination(boolean detailsRequested, boolean loggedIn, boolean mandatoryLogin) {
        // A details request outranks login, so it wins even when login is mandatory and missing.
        if (detailsRequested) return Destination.DETAILS;
        if (!loggedIn && mandatoryLogin) return Destination.LOGIN;
        return Destination.MAIN;
    }

    /** An integrity failure always wins and forces the "unofficial app" gate. */
    public static GateReason gateReason(boolean hasIntegrityFailure, String forcedGate, boolean debugBuild) {
        if (hasIntegrityFailure) return GateReason.UNOFFICIAL;
        // The forced gate is honoured only in debug builds. It is trimmed, then matched exactly
        // and case-sensitively.
        if (debugBuild && forcedGate != null) {
            String str = forcedGate.trim();
            switch (str) {
                case "unofficial":
                    return GateReason.UNOFFICIAL;
                case "blocked":
                    return GateReason.BLOCKED;
                default:
                    // An unknown value means no gate, the same as a null one.
                    return null;
            }
        }
        return null;
    }

    /** Whether a flag explicitly says false (a null flag does not). */
    public static boolean isFalse(Boolean flag) {
        // Null is not equal to FALSE, so an absent flag does not count as false.
        return Boolean.FALSE.equals(flag);
    }
}
