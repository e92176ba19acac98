/*
 * Video scaling modes that are cycled in declaration order.
 */
package app.player2;

public enum ScaleMode {
    FIT,
    ZOOM,
    FILL;

    public ScaleMode next() {
        // Wraps around, so FILL.next() is FIT.
        return values()[(ordinal() + 1) % values().length];
    }
}
