/*
 * Enum of four constants with ordinals 0 to 3 in declared order.
 */
package background.work;

public enum ExistingWorkAppendPolicy {
    REPLACE,

    KEEP,

    APPEND,

    APPEND_OR_REPLACE;


}
