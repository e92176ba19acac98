package app.di;

import javax.inject.Provider;

/**
 * A [Provider] that delegates to [delegate] and memoizes the result.
 */
public final class DoubleCheckProvider implements Provider {

    /**
     * Source of the instance; cleared once the instance has been obtained.
     */
    private volatile Provider delegate;

    /**
     * The memoized instance, or {@link #UNINITIALIZED} until it has been obtained.
     */
    private volatile Object cached;

    private DoubleCheckProvider(Provider delegate) {
        this.cached = UNINITIALIZED;
        this.delegate = delegate;
    }

    /**
     * Wraps {@code delegate} so that its instance is memoized, unless it is already wrapped.
     */
    public static Provider of(Provider delegate) {
        Preconditions.checkNotNull(delegate);
        // Already-memoizing providers are returned as they are, so wrapping never nests.
        if (delegate instanceof DoubleCheckProvider) {
            return delegate;
        }
        return new DoubleCheckProvider(delegate);
    }

    /**
     * Checks that {@code cached} is uninitialized or the same value as {@code instance}.
     */
    private static Object checkNotRecursive(Object cached, Object instance) {
        // A reentrant call from the same thread may already have set cached. Getting the same
        // instance back is allowed; a different instance throws.
        if (cached != UNINITIALIZED && cached != instance) {
            throw new IllegalStateException(
                    "Scoped provider was invoked recursively returning different results: "
                            + cached
                            + " & "
                            + instance
                            + ". This is likely due to a circular dependency.");
        }
        return instance;
    }

    @Override
    public Object get() {
        // Double-checked locking: read without the lock, and only lock to create the instance.
        Object instance = cached;
        if (instance == UNINITIALIZED) {
            synchronized (this) {
                // The value is read again under the lock, because another thread may have set it
                // while this one waited.
                instance = cached;
                if (instance == UNINITIALIZED) {
                    instance = delegate.get();
                    cached = checkNotRecursive(this.cached, instance);

                    // The delegate is no longer needed.
                    delegate = null;
                }
            }
        }
        return instance;
    }

    /**
     * This sentinel marks the empty state, so a null from the delegate is still memoized and not
     * fetched again.
     */
    private static final Object UNINITIALIZED = new Object();
}
