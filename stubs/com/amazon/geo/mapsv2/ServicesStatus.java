// Stand-in for the Amazon Maps v2 SDK (com.amazon.geo.mapsv2; its map engine is not available here): only the
// members AmazonMapController and LocationFragment call. No renderer: it keeps camera and markers in memory.
package com.amazon.geo.mapsv2;

import android.content.Context;

public final class ServicesStatus {
    /** Error code for "Amazon Maps services not present"; any value other than 0 means unavailable. */
    private static final int SERVICES_MISSING = 1;

    private ServicesStatus() {
    }

    /**
     * Returns 0 when the Amazon Maps services are available, otherwise an error code. Without the Amazon maps
     * runtime this always reports them missing, so callers fall back to Google maps.
     */
    public static int getErrorCode(Context context) {
        return SERVICES_MISSING;
    }
}
