/*
 * Stores a LatLng in a Parcel as two raw doubles and rebuilds it, acting as the Parcelable.Creator
 * for LatLng.
 */
package com.amazon.geo.mapsv2.model;

import android.os.Parcel;
import android.os.Parcelable;

public class LatLngCreator implements Parcelable.Creator<LatLng> {

    /**
     * Latitude goes first, then longitude; readLatLng depends on this order because a Parcel
     * carries no field names.
     */
    static void writeLatLng (LatLng object, Parcel dest, int flags) {
        dest.writeDouble(object.latitude);
        dest.writeDouble(object.longitude);
    }

    @Override
    public LatLng createFromParcel(Parcel source) {
        return readLatLng(source);
    }

    public LatLng readLatLng (Parcel source) {
        double latitude = source.readDouble();
        double longitude = source.readDouble();
        return new LatLng(latitude, longitude);
    }

    public LatLng[] newLatLngArray (int size) {
        return new LatLng[size];
    }

    @Override
    public LatLng[] newArray(int size) {
        return newLatLngArray(size);
    }
}
