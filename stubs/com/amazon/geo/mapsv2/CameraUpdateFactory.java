// Stand-in for the Amazon Maps v2 SDK (com.amazon.geo.mapsv2; its map engine is not available here): only the
// members AmazonMapController and LocationFragment call. No renderer: it keeps camera and markers in memory.
package com.amazon.geo.mapsv2;

import com.amazon.geo.mapsv2.model.LatLng;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(latLng, zoom);
    }
}
