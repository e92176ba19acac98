/*
 * Declares a single reload callback for implementers to provide; nothing here fixes what reloading
 * means.
 */
package app.ui2;

public interface Reloadable {
    void reload();
}
