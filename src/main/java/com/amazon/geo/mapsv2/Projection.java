/*
 * Thin wrapper around an engine projection delegate. The constructor registers the wrapper on the
 * delegate, and equality and hashing depend only on that delegate.
 */
package com.amazon.geo.mapsv2;

import com.amazon.geo.mapsv2.internal.IProjectionDelegate;

/**
 * Wraps the projection delegate of a map.
 */
public final class Projection
{
    private final IProjectionDelegate delegate;

    Projection(IProjectionDelegate delegate)
    {
        this.delegate = delegate;
        // The delegate is dereferenced at once, so a null delegate throws NullPointerException
        // here.
        this.delegate.setWrapper(this);
    }

    @Override
    public boolean equals(final Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        final Projection other = (Projection)obj;
        return delegate == null ? other.delegate == null : delegate.equals(other.delegate);
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        // Example: a delegate hash of 7 yields 31 * 1 + 7 = 38.
        result = prime * result + (delegate == null ? 0 : delegate.hashCode());
        return result;
    }
}
