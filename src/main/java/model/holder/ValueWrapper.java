package model.holder;

import resource.DrawableResource;

import checks.Preconditions;

/**
 * An in-memory {@link DrawableResource} implementation that wraps a single, already-available object.
 *
 * <p>It holds a reference to an object that already exists in memory and requires no further work to "load".</p>
 *
 * <ul>
 *   <li>{@link #get()} returns the wrapped object.</li>
 *   <li>{@link #getSize()} returns {@code 1}, indicating one logical resource.</li>
 *   <li>{@link #getResourceClass()} returns the class of the wrapped object.</li>
 *   <li>{@link #recycle()} is a no-op.</li>
 * </ul>
 *
 * <p>Recycling the wrapper does not recycle, close, or release the underlying object. If the underlying object
 * requires cleanup, subclasses must override {@link #recycle()} accordingly.</p>
 */
public abstract class ValueWrapper implements DrawableResource {

    /**
     * The in-memory object managed by this wrapper.
     *
     * <p>This reference is set at construction time and is immutable thereafter.
     * {@link #get()} returns this value directly without any transformation,
     * copy, or lazy initialization.
     */
    protected final Object value;

    /**
     * Creates a {@link ValueWrapper} backed by a single, already-available in-memory object.
     *
     * @param value the object to store in this wrapper. Must not be {@code null}.
     */
    public ValueWrapper(Object value) {
        // Null is rejected here, so get() and getResourceClass() never see null.
        this.value = Preconditions.checkNotNull(value);
    }

    /**
     * No-op.
     *
     * <p>Subclasses that hold additional mutable state or resources
     * bound to the wrapped object should override this method.
     */
    @Override
    public void recycle() {
    }

    /**
     * Always returns {@code 1}, indicating that this wrapper represents a single logical resource.
     *
     * @return {@code 1}
     */
    @Override
    public final int getSize() {
        // This method is final, so every wrapper counts as exactly 1 whatever the wrapped object's
        // size.
        return 1;
    }

    /**
     * Returns the class of the wrapped object.
     *
     * @return the runtime class of the wrapped object
     */
    @Override
    public Class getResourceClass() {
        // Gives the runtime class of the value, which may be a subtype of any declared type.
        return value.getClass();
    }

    /**
     * Returns the wrapped object exactly as it was provided at construction time.
     *
     * @return the wrapped object; never {@code null}
     */
    @Override
    public final Object get() {
        return value;
    }
}
