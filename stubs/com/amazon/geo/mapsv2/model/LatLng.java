// Stand-in for the Amazon Maps v2 SDK (com.amazon.geo.mapsv2; its map engine is not available here): only the
// members AmazonMapController and LocationFragment call. No renderer: it keeps camera and markers in memory.
package com.amazon.geo.mapsv2.model;

public final class LatLng {
    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
