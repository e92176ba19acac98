package app.ui2;

/**
 * Wraps a value that can only be consumed once.
 */
public class ConsumableValue<T> {

    private final T value;
    private boolean consumed;

    public ConsumableValue(T value) {
        this.value = value;
    }

    /**
     * Returns the wrapped value on the first call, {@code null} on every subsequent call.
     */
    public T take() {
        // A wrapped null and an already taken value both return null.
        if (consumed) return null;
        consumed = true;
        return value;
    }
}
