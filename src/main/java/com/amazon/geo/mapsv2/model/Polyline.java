/*
 * Public wrapper around a polyline delegate that registers itself on the delegate and defines
 * equality, hash code and string form entirely through that delegate.
 */
package com.amazon.geo.mapsv2.model;

import com.amazon.geo.mapsv2.model.internal.IPolylineDelegate;

public final class Polyline {
    private final IPolylineDelegate delegate;

    /**
     * Rejecting null with IllegalArgumentException keeps delegate non-null from here on, which is
     * why equals, hashCode and toString call it without checks.
     */
    public Polyline(IPolylineDelegate polylineDelegate) {

        // Check parameter.
        if (null == polylineDelegate) {
            throw new IllegalArgumentException("Delegate cannot be null.");
        }

        delegate = polylineDelegate;
        delegate.setWrapper(this);
    }

    @Override
    public boolean equals(Object object) {

        boolean equal;
        if (this == object) {
            equal = true;
        } else if (!(object instanceof Polyline)) {
            equal = false;
        } else {
            // determined object is an instance of Polyline.
            Polyline another = (Polyline) object;

            equal = this.delegate.equals(another.delegate);
        }
        return equal;
    }

    @Override
    public int hashCode() {
        return this.delegate.hashCode();
    }

    @Override
    public String toString() {
        return this.delegate.toString();
    }
}
