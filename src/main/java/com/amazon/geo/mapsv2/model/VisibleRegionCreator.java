/*
 * Writes the four corner points and the LatLngBounds of a VisibleRegion into a Parcel as nested
 * parcelables and reads them back, acting as the Parcelable.Creator for VisibleRegion.
 */
package com.amazon.geo.mapsv2.model;

import android.os.Parcel;
import android.os.Parcelable;

public class VisibleRegionCreator implements Parcelable.Creator<VisibleRegion> {

    /**
     * The parcel order is farLeft, farRight, nearLeft, nearRight, then latLngBounds;
     * readVisibleRegion must read in exactly this order.
     */
    static void writeVisibleRegion (VisibleRegion region, Parcel dest, int flags) {
        dest.writeParcelable(region.farLeft, flags);
        dest.writeParcelable(region.farRight, flags);
        dest.writeParcelable(region.nearLeft, flags);
        dest.writeParcelable(region.nearRight, flags);
        dest.writeParcelable(region.latLngBounds, flags);
    }

    @Override
    public VisibleRegion createFromParcel (Parcel source) {
        return readVisibleRegion(source);
    }

    public VisibleRegion readVisibleRegion (Parcel source) {
        LatLng farLeft = source.readParcelable(LatLng.class.getClassLoader());
        LatLng farRight = source.readParcelable(LatLng.class.getClassLoader());
        LatLng nearLeft = source.readParcelable(LatLng.class.getClassLoader());
        LatLng nearRight = source.readParcelable(LatLng.class.getClassLoader());
        // The bounds are read with LatLngBounds's own class loader, while the four corners above
        // use LatLng's.
        LatLngBounds latLngBounds = source.readParcelable(LatLngBounds.class.getClassLoader());
        return new VisibleRegion(farLeft, farRight, nearLeft, nearRight, latLngBounds);
    }

    public VisibleRegion[] newVisibleRegionArray (int size) {
        return new VisibleRegion[size];
    }

    @Override
    public VisibleRegion[] newArray(int size) {
        return newVisibleRegionArray(size);
    }
}
