/*
 * Wraps a tile-overlay delegate, registers itself as that delegate's wrapper, and defines equality
 * and hashing only in terms of the delegate.
 */
package com.amazon.geo.mapsv2.model;

import com.amazon.geo.mapsv2.model.internal.ITileOverlayDelegate;

public final class TileOverlay {
    private final ITileOverlayDelegate delegate;

    public TileOverlay(ITileOverlayDelegate iTileOverlayDelegate) {
        this.delegate = iTileOverlayDelegate;
        this.delegate.setWrapper(this);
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

            TileOverlay other = (TileOverlay) obj;
            if (this.delegate == null) {
                if (other.delegate != null) {
                    equal = false;
                }
            } else if (!this.delegate.equals(other.delegate)) {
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
        // Adds the constant 31 to the delegate hash: 0 becomes 31, and Integer.MAX_VALUE wraps to
        // a negative number without error.
        tmp += 31;
        return tmp;
    }
}
