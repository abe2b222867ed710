/*
 * Opaque camera update handed out by CameraUpdateFactory and consumed by AmazonMap. It holds only
 * the engine's update delegate, and its equality and hashing follow that delegate.
 */
package com.amazon.geo.mapsv2;

import com.amazon.geo.mapsv2.internal.ICameraUpdateDelegate;

/**
 * A description of an update to the camera's position.
 *
 * @see CameraUpdateFactory
 */
public final class CameraUpdate
{
    private final ICameraUpdateDelegate delegate;

    CameraUpdate(final ICameraUpdateDelegate delegate)
    {
        this.delegate = delegate;
        // The delegate is dereferenced at once, so a null delegate throws NullPointerException
        // here.
        this.delegate.setWrapper(this);
    }

    /**
     * Returns the delegate typed as Object, which keeps the internal interface out of the public
     * signature.
     */
    public Object getDelegate()
    {
        return delegate;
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
        final CameraUpdate other = (CameraUpdate)obj;
        return delegate == null ? other.delegate == null : delegate.equals(other.delegate);
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        result = prime * result + (delegate == null ? 0 : delegate.hashCode());
        return result;
    }
}
