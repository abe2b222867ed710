/*
 * Flattens LatLngBounds into an Android Parcel as two nested LatLng parcelables and rebuilds it
 * from them, acting as the Parcelable.Creator the framework calls to unparcel bounds.
 */
package com.amazon.geo.mapsv2.model;

import android.os.Parcel;
import android.os.Parcelable;

public class LatLngBoundsCreator implements Parcelable.Creator<LatLngBounds> {

    /**
     * Southwest is written before northeast, and readBounds reads in that same order, so the two
     * methods must change together.
     */
    static void writeBounds (LatLngBounds bounds, Parcel dest, int flags) {
        dest.writeParcelable(bounds.southwest, flags);
        dest.writeParcelable(bounds.northeast, flags);
    }

    @Override
    public LatLngBounds createFromParcel(Parcel source) {
        return readBounds(source);
    }

    public LatLngBounds readBounds (Parcel source) {
        LatLng southwest = source.readParcelable(LatLng.class.getClassLoader());
        LatLng northeast = source.readParcelable(LatLng.class.getClassLoader());
        return new LatLngBounds(southwest, northeast);
    }

    public LatLngBounds[] newBoundsArray (int size) {
        return new LatLngBounds[size];
    }

    @Override
    public LatLngBounds[] newArray(int size) {
        return newBoundsArray(size);
    }
}
