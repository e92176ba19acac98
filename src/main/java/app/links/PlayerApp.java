package app.links;

/** Players a link can be opened in */
public enum PlayerApp {
    /**
     * Constants are compared by identity; their declaration order sets ordinal() values.
     */
    IN_APP,
    VLC,
    MX,
    TV
}
