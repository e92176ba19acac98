/*
 * Immutable value holding four network flags, where equals, hashCode and toString each cover every
 * flag. Two states with the same flags are therefore equal and hash alike.
 */
package work;

public final class NetworkState {

    private final boolean isConnected;
    private final boolean isValidated;
    private final boolean isMetered;
    private final boolean isNotRoaming;

    public NetworkState(boolean isConnected, boolean isValidated, boolean isMetered, boolean isNotRoaming) {
        this.isConnected = isConnected;
        this.isValidated = isValidated;
        this.isMetered = isMetered;
        this.isNotRoaming = isNotRoaming;
    }

    public final boolean isConnected() {
        return this.isConnected;
    }

    public final boolean isMetered() {
        return this.isMetered;
    }

    public final boolean isNotRoaming() {
        return this.isNotRoaming;
    }

    public final boolean isValidated() {
        return this.isValidated;
    }

    /**
     * Flags are compared in declaration order, returning false at the first difference.
     */
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof NetworkState)) {
            return false;
        } else {
            NetworkState state = (NetworkState) other;
            if (this.isConnected != state.isConnected) {
                return false;
            } else if (this.isValidated != state.isValidated) {
                return false;
            } else if (this.isMetered != state.isMetered) {
                return false;
            } else {
                return this.isNotRoaming == state.isNotRoaming;
            }
        }
    }

    /**
     * Combines Boolean.hashCode values (1231 for true, 1237 for false) with multiplier 31 in field
     * order. All four false gives 1237, then 39584, then 1228341, then 38079808.
     */
    public int hashCode() {
        int result = Boolean.hashCode(this.isConnected);
        result = result * 31 + Boolean.hashCode(this.isValidated);
        result = result * 31 + Boolean.hashCode(this.isMetered);
        result = result * 31 + Boolean.hashCode(this.isNotRoaming);
        return result;
    }

    public String toString() {
        return "NetworkState(isConnected=" + this.isConnected + ", isValidated=" + this.isValidated + ", isMetered=" + this.isMetered + ", isNotRoaming=" + this.isNotRoaming + ")";
    }

}
