/*
 * Callback receiving a v_2 value and a ConstraintViolation outcome.
 */
package work;

import J1.v_2;

public interface ConstraintListener {
    void onConstraintsChanged(v_2 context, ConstraintViolation event);
}
