/*
 * Forwards each user-interface toggle of a map straight to the engine's settings delegate. It
 * keeps no local state, and its equality and hashing depend on that delegate alone.
 */
package com.amazon.geo.mapsv2;

import com.amazon.geo.mapsv2.internal.IUiSettingsDelegate;

/**
 * Controls the settings for the user interface of a {@link AmazonMap}.
 */
public final class UiSettings
{
    private final IUiSettingsDelegate delegate;

    UiSettings(final IUiSettingsDelegate delegate)
    {
        this.delegate = delegate;
        // Registers this wrapper on the delegate; a null delegate throws NullPointerException
        // here.
        this.delegate.setWrapper(this);
    }

    /**
     * Each setter applies immediately through the delegate. This class keeps no copy of the values
     * and has no getters to read them back.
     */
    public void setCompassEnabled(final boolean enabled)
    {
        delegate.setCompassEnabled(enabled);
    }

    public void setIndoorLevelPickerEnabled(final boolean enabled)
    {
        delegate.setIndoorLevelPickerEnabled(enabled);
    }

    public void setMapToolbarEnabled(final boolean enabled)
    {
        delegate.setMapToolbarEnabled(enabled);
    }

    public void setMyLocationButtonEnabled(final boolean enabled)
    {
        delegate.setMyLocationButtonEnabled(enabled);
    }

    public void setRotateGesturesEnabled(final boolean enabled)
    {
        delegate.setRotateGesturesEnabled(enabled);
    }

    public void setTiltGesturesEnabled(final boolean enabled)
    {
        delegate.setTiltGesturesEnabled(enabled);
    }

    public void setZoomControlsEnabled(final boolean enabled)
    {
        delegate.setZoomControlsEnabled(enabled);
    }

    public void setZoomGesturesEnabled(final boolean enabled)
    {
        delegate.setZoomGesturesEnabled(enabled);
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
        final UiSettings other = (UiSettings)obj;
        // Two UiSettings are equal when their delegates are equal, so wrappers over the same
        // delegate compare equal.
        return delegate == null ? other.delegate == null : delegate.equals(other.delegate);
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        // Example: a delegate hash of 10 gives 31 * 1 + 10 = 41.
        result = prime * result + (delegate == null ? 0 : delegate.hashCode());
        return result;
    }
}
