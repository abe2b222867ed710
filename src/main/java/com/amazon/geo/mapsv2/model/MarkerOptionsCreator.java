/*
 * Writes every MarkerOptions property into a Parcel in a fixed sequence and reads them back in
 * that same sequence, acting as the Parcelable.Creator for MarkerOptions. The static writer and
 * readMarkerOptions must stay in step: a field added to one must go at the same spot in the other,
 * or every later value is misread.
 */
package com.amazon.geo.mapsv2.model;

import android.os.Parcel;
import android.os.Parcelable;

public class MarkerOptionsCreator implements Parcelable.Creator<MarkerOptions> {

    static void writeMarkerOptions (MarkerOptions options, Parcel dest, int flags) {
        dest.writeFloat(options.getAlpha());
        dest.writeFloat(options.getAnchorU());
        dest.writeFloat(options.getAnchorV());
        // Booleans travel as one byte, 1 for true and 0 for false; the reader takes any non-zero
        // byte as true.
        dest.writeByte(options.isDraggable() ? (byte) 1 : (byte) 0);
        dest.writeByte(options.isFlat() ? (byte) 1 : (byte) 0);
        dest.writeFloat(options.getInfoWindowAnchorU());
        dest.writeFloat(options.getInfoWindowAnchorV());
        dest.writeParcelable(options.getPosition(), flags);
        dest.writeFloat(options.getRotation());
        // Each nullable string is preceded by a presence byte.
        if (options.getSnippet() == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeString(options.getSnippet());
        }
        if (options.getTitle() == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeString(options.getTitle());
        }
        dest.writeByte(options.isVisible() ? (byte) 1 : (byte) 0);
        // The icon goes last and is read back by BitmapDescriptorFactory.fromParcel2, so these two
        // factory methods must agree on its layout.
        BitmapDescriptorFactory.writeBitmapDescriptor(options.getIcon(), dest, flags);
    }

    @Override
    public MarkerOptions createFromParcel(Parcel source) {
        return readMarkerOptions(source);
    }

    public MarkerOptions readMarkerOptions (Parcel source) {
        float alpha = source.readFloat();
        float anchorU = source.readFloat();
        float anchorV = source.readFloat();
        boolean draggable = source.readByte() != 0;
        boolean flat = source.readByte() != 0;
        float infoWindowAnchorU = source.readFloat();
        float infoWindowAnchorV = source.readFloat();
        LatLng position = source.readParcelable(LatLng.class.getClassLoader());
        float rotation = source.readFloat();
        String snippet = null;
        // A presence byte of 0 means the writer skipped the string, so the value stays null; a
        // snippet "A" with no title is written as 1, "A", 0.
        if (source.readByte() != 0) {
            snippet = source.readString();
        }
        String title = null;
        if (source.readByte() != 0) {
            title = source.readString();
        }
        boolean visible = source.readByte() != 0;
        BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromParcel2(source);
        // The icon is the sixth constructor argument even though it is read last from the parcel.
        return new MarkerOptions(alpha, anchorU, anchorV, draggable, flat, bitmapDescriptor,
                infoWindowAnchorU, infoWindowAnchorV, position, rotation, snippet, title,
                visible);
    }

    public MarkerOptions[] newMarkerOptionsArray (int size) {
        return new MarkerOptions[size];
    }

    @Override
    public MarkerOptions[] newArray(int size) {
        return newMarkerOptionsArray(size);
    }
}
