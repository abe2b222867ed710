// Stand-in for the Amazon Maps v2 SDK (com.amazon.geo.mapsv2; its map engine is not available here): only the
// members AmazonMapController and LocationFragment call. No renderer: it keeps camera and markers in memory.
package com.amazon.geo.mapsv2;

import android.content.Context;

public final class ServicesStatus {
    private ServicesStatus() {
    }

    /**
     * Returns 0 when the Amazon Maps services are available, otherwise an error code. This stand-in is the map
     * service here, so it is always available and LocationFragment's map code runs through it.
     */
    public static int getErrorCode(Context context) {
        return 0;
    }
}
