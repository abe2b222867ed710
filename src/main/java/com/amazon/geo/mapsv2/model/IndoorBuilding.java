/*
 * Wraps an indoor-building delegate in a public object and registers itself back on that delegate
 * as its wrapper. Equality and hashing are decided only by the delegate, so wrappers around equal
 * delegates behave as the same key in hash-based collections. A static converter turns level
 * delegates into IndoorLevel wrappers.
 */
package com.amazon.geo.mapsv2.model;

import com.amazon.geo.mapsv2.model.internal.IIndoorBuildingDelegate;
import com.amazon.geo.mapsv2.model.internal.IIndoorLevelDelegate;
import com.amazon.geo.mapsv2.pvt.DelegateWrappers;

public final class IndoorBuilding {
    /**
     * Each call builds a fresh IndoorLevel around the given delegate, and that constructor also
     * registers the new level as the delegate's wrapper.
     */
    private static final DelegateWrappers.DelegateConverter<IndoorLevel, IIndoorLevelDelegate> levelFactory = new DelegateWrappers.DelegateConverter<IndoorLevel, IIndoorLevelDelegate>() {
        @Override
        public IndoorLevel convert(IIndoorLevelDelegate levelDelegate) {
            return new IndoorLevel(levelDelegate);
        }
    };

    IIndoorBuildingDelegate delegate;

    /**
     * local must be non-null, since setWrapper is called on it at once.
     */
    public IndoorBuilding(IIndoorBuildingDelegate local) {
        this.delegate = local;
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

            IndoorBuilding building = (IndoorBuilding) obj;
            if (this.delegate == null) {
                if (building.delegate != null) {
                    equal = false;
                }
            } else if (!this.delegate.equals(building.delegate)) {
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
        // A constant offset keeps equal delegates on equal hashes: a delegate hash of 100 gives
        // 131, and sums past Integer.MAX_VALUE wrap silently.
        tmp += 31;
        return tmp;
    }
}
