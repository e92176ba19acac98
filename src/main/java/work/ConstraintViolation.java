/*
 * Models the outcome of a constraint check as one of two nested subclasses. It is either the
 * shared ConstraintsMet singleton or a ConstraintsNotMet carrying an integer reason.
 * ConstraintsNotMet compares and hashes by reason alone, so instances with equal reasons act as
 * the same map key.
 */
package work;

import kotlin.jvm.internal.DefaultConstructorMarker;

public abstract class ConstraintViolation {

    /**
     * The nested subclasses call this private constructor; the public overload taking
     * DefaultConstructorMarker only forwards to it.
     */
    private ConstraintViolation() {
    }

    public ConstraintViolation(DefaultConstructorMarker marker) {
        this();
    }

    public static final class ConstraintsMet extends ConstraintViolation {

        public static final ConstraintsMet INSTANCE;

        private ConstraintsMet() {
            super();
        }

        static {
            // Created once at class initialization. ConstraintsMet does not override equals, so
            // comparisons against INSTANCE are by identity.
            ConstraintsMet instance = new ConstraintsMet();
            INSTANCE = instance;
        }

    }

    public static final class ConstraintsNotMet extends ConstraintViolation {

        private final int reason;

        public ConstraintsNotMet(int reason) {
            super();
            this.reason = reason;
        }

        public final int getReason() {
            return this.reason;
        }

        /**
         * Example: new ConstraintsNotMet(3) equals another new ConstraintsNotMet(3), and both hash
         * to 3.
         */
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            } else if (!(other instanceof ConstraintsNotMet)) {
                return false;
            } else {
                ConstraintsNotMet state = (ConstraintsNotMet) other;
                return this.reason == state.reason;
            }
        }

        public int hashCode() {
            return this.reason;
        }

        public String toString() {
            return "ConstraintsNotMet(reason=" + this.reason + ")";
        }
    }

}
