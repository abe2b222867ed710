package us.bridanix.lighting;

import android.content.Context;

import com.amazon.geo.mapsv2.ServicesStatus;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric has no Google map engine (Google's map shows its "unavailable" view and never becomes ready), so the
 * map screens use the in-memory Amazon map stand-in instead: it reports itself present (registered in
 * robolectric.properties, so that every test runs in the same sandbox).
 */
@Implements(ServicesStatus.class)
public class AmazonMapsPresent {
    @Implementation
    public static int getErrorCode(Context context) {
        return 0;
    }
}
