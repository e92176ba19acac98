package background.work;

/**
 * Enum of six constants with ordinals 0 to 5 in declared order.
 */
public enum NetworkType {

    NOT_REQUIRED,

    CONNECTED,

    UNMETERED,

    NOT_ROAMING,

    METERED,

    TEMPORARILY_UNMETERED
}
