/*
 * Public wrapper around a polygon delegate that rejects a null delegate, registers itself on it,
 * and hands equality, hashing and text form straight to that delegate.
 */
package com.amazon.geo.mapsv2.model;

import com.amazon.geo.mapsv2.model.internal.IPolygonDelegate;

public final class Polygon {
    private final IPolygonDelegate delegate;

    public Polygon(IPolygonDelegate polygonDelegate) {

        // Check parameter.
        if (null == polygonDelegate) {
            throw new IllegalArgumentException("Delegate cannot be null.");
        }

        delegate = polygonDelegate;
        delegate.setWrapper(this);
    }

    @Override
    public boolean equals(Object object) {

        boolean equal;
        if (this == object) {
            equal = true;
        } else if (!(object instanceof Polygon)) {
            equal = false;
        } else { // determined object is an instance of Polygon.
            Polygon another = (Polygon) object;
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
