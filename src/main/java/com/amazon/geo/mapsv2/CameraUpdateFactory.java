/*
 * Builds CameraUpdate objects by asking the loaded map engine's update factory for a delegate and
 * wrapping it. Every call looks up the engine again through MapServices and EngineLoader, so
 * nothing is cached here. Each call throws NullPointerException when no services context or engine
 * is available.
 */
package com.amazon.geo.mapsv2;

import android.content.Context;

import com.amazon.geo.mapsv2.internal.ICameraUpdateDelegate;
import com.amazon.geo.mapsv2.internal.ICameraUpdateFactoryDelegate;
import com.amazon.geo.mapsv2.internal.IMapEngineDelegate;
import com.amazon.geo.mapsv2.model.LatLng;
import com.amazon.geo.mapsv2.model.conversion.ModelConverter;
import com.amazon.geo.mapsv2.pvt.DelegateWrappers;
import com.amazon.geo.mapsv2.pvt.EngineLoader;
import com.amazon.geo.mapsv2.dialog.MapServices;

/**
 * Creates {@link CameraUpdate} instances to be passed to
 * {@link AmazonMap#moveCamera(CameraUpdate)} or
 * {@link AmazonMap#animateCamera(CameraUpdate, int, AmazonMap.CancelableCallback)}.
 */
public final class CameraUpdateFactory
{
    /**
     * Turns each update delegate into a new CameraUpdate, whose constructor registers itself on
     * that delegate.
     */
    private static final DelegateWrappers.DelegateConverter<CameraUpdate, ICameraUpdateDelegate> CONVERTER = new DelegateWrappers.DelegateConverter<CameraUpdate, ICameraUpdateDelegate>()
                                                                                            {
                                                                                                @Override
                                                                                                public CameraUpdate convert(
                                                                                                        final ICameraUpdateDelegate delegate)
                                                                                                {
                                                                                                    return new CameraUpdate(delegate);
                                                                                                }
                                                                                            };

    private static CameraUpdate wrap(final ICameraUpdateDelegate camera)
    {
        return DelegateWrappers.wrap(camera, CONVERTER);
    }

    /**
     * Returns a CameraUpdate that moves the center of the screen to the given
     * LatLng and sets the given zoom level.
     */
    public static CameraUpdate newLatLngZoom(final LatLng latLng, final float zoom)
    {
        // Converts the LatLng to the engine's primitive first, then wraps the engine's result; the
        // zoom passes through unchanged.
        return wrap(getFactory().newLatLngZoom(ModelConverter.convert(latLng), zoom));
    }

    private static ICameraUpdateFactoryDelegate getFactory()
    {
        final Context servicesContext = MapServices.getServicesContext(null);
        // A missing services context gives a null engine without calling EngineLoader.
        final IMapEngineDelegate mapEngine = servicesContext != null ? EngineLoader.loadEngine(servicesContext) : null;
        if (mapEngine == null)
        {
            // A missing context and an engine that failed to load both end here with the same
            // message.
            throw new NullPointerException("CameraUpdateFactory is not initialized");
        }
        return mapEngine.getCameraUpdateFactory();
    }
}
