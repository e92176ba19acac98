/*
 * Supplies a string on demand through a single get call.
 */
package app.network;

public interface StringSupplier {
    String get();
}
