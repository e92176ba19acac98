/*
 * Abstracts the millisecond time source; SYSTEM_CLOCK reads the wall clock.
 */
package app.util;

@FunctionalInterface
public interface Clock {
    Clock SYSTEM_CLOCK = System::currentTimeMillis;

    long now();
}
