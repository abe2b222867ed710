/*
 * Public handle for a map marker that forwards position, title and removal to its delegate and
 * registers itself on that delegate as wrapper. Equality and hashing rely only on the delegate, so
 * two Marker objects around the same delegate compare equal.
 */
package com.amazon.geo.mapsv2.model;

import com.amazon.geo.mapsv2.model.adapter.ModelConverter;
import com.amazon.geo.mapsv2.model.internal.IMarkerDelegate;

public final class Marker {

    private final IMarkerDelegate delegate;

    public Marker(IMarkerDelegate local) {
        delegate = local;
        this.delegate.setWrapper(this);
    }

    /**
     * ModelConverter copies the delegate's primitive position into a new LatLng on each call, and
     * returns null when the delegate reports none.
     */
    public LatLng getPosition() {
        return ModelConverter.toLatLng(delegate.getPosition());
    }

    public String getTitle() {
        return delegate.getTitle();
    }

    public void remove() {
        delegate.remove();
    }

    @Override
    public boolean equals(Object obj) {
        boolean equal = true;

        if (this == obj) {
            equal = true;
        } else if (obj == null) {
            equal = false;
        } else if (this.getClass() != obj.getClass()) {
            equal = false;
        } else {

            Marker marker = (Marker) obj;
            if (this.delegate == null) {
                if (marker.delegate != null) {
                    equal = false;
                }
            } else if (!this.delegate.equals(marker.delegate)) {
                equal = false;
            } else {
                equal = true;
            }
        }
        return equal;
    }

    @Override
    public int hashCode() {
        int tmp;

        if (this.delegate == null) {
            tmp = 0;
        } else {
            tmp = this.delegate.hashCode();
        }
        // For example, a delegate hash of 7 gives 38; equal delegates always give equal results.
        tmp += 31;
        return tmp;
    }
}
