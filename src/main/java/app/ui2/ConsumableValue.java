package app.ui2;

/**
 * Wraps a value that can only be consumed once.
 */
public class ConsumableValue {

    private final Object value;
    private boolean consumed;

    public ConsumableValue(Object value) {
        this.value = value;
    }

    /**
     * Returns the wrapped value on the first call, {@code null} on every subsequent call.
     */
    public Object take() {
        // A wrapped null and an already taken value both return null.
        if (consumed) return null;
        consumed = true;
        return value;
    }
}
