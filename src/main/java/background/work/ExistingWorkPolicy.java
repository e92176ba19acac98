/*
 * Enum of four constants with ordinals 0 to 3 in declared order.
 */
package background.work;

public enum ExistingWorkPolicy {
    REPLACE,
    KEEP,
    UPDATE,
    CANCEL_AND_REENQUEUE;


}
