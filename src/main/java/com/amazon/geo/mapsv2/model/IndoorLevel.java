/*
 * Wraps a single indoor-level delegate and registers itself on it as the wrapper; equality and
 * hash code come from the delegate alone, so levels built around equal delegates compare equal.
 */
package com.amazon.geo.mapsv2.model;

import com.amazon.geo.mapsv2.model.internal.IIndoorLevelDelegate;

public final class IndoorLevel {

    IIndoorLevelDelegate delegate;

    /**
     * The delegate is dereferenced right away, so a null argument throws NullPointerException
     * here.
     */
    public IndoorLevel(IIndoorLevelDelegate local) {
        this.delegate = local;
        this.delegate.setWrapper(this);
    }

    @Override
    public boolean equals(Object other) {
        boolean equal = true;

        IndoorLevel indoorLevel;

        if (this == other) {
            equal = true;
        } else if (other == null) {
            equal = false;
        } else if (this.getClass() != other.getClass()) {
            equal = false;
        } else {
            indoorLevel = (IndoorLevel) other;

            if (this.delegate == null) {
                if (indoorLevel.delegate != null) {
                    equal = false;
                }
            } else if (!this.delegate.equals(indoorLevel.delegate)) {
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
        // The offset does not change which hashes collide: a delegate hashing to -31 yields 0.
        tmp += 31;
        return tmp;
    }
}
