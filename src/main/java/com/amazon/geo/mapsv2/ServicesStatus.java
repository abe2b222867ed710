package com.amazon.geo.mapsv2;

import android.content.Context;

import com.amazon.geo.mapsv2.dialog.MapServices;

/**
 * Provides information on the availability of Amazon Maps services.
 *
 */
public final class ServicesStatus
{
    /**
     * Checks the availability of the Amazon Maps services.
     *
     * @param context context
     *
     * @return 0 if the Maps services are available, otherwise an error code
     */
    public static int getErrorCode(final Context context)
    {
        // Null is rejected up front instead of being passed to MapServices.
        if (context == null)
        {
            throw new NullPointerException("Context cannot be null");
        }

        final Context servicesContext = MapServices.getServicesContext(context);

        // Returns 0 whenever a services context resolves. Otherwise it returns the error code from
        // MapServices.
        return servicesContext == null ? MapServices.getServicesErrorCode(context) : 0;
    }
}
