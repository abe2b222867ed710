/*
 * Street view panorama view that cannot finish construction. Every constructor runs
 * StreetViewSupport.checkSupported and, if that returns, throws UnsupportedOperationException, so
 * no instance is ever completed.
 */
package com.amazon.geo.mapsv2;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.amazon.geo.mapsv2.pvt.StreetViewSupport;

public class StreetViewPanoramaView extends FrameLayout
{
    // ===========================================================
    // Constructors
    // ===========================================================
    public StreetViewPanoramaView(Context context)
    {
        super(context);
        StreetViewSupport.checkSupported();
        throw new UnsupportedOperationException("The street view API is not supported.");
    }

    public StreetViewPanoramaView(Context context, AttributeSet attrs)
    {
        // attrs is not passed to FrameLayout here; only the context is used before the throw, and
        // the three-argument constructor also drops defStyle.
        super(context);
        StreetViewSupport.checkSupported();
        throw new UnsupportedOperationException("The street view API is not supported.");
    }

    public StreetViewPanoramaView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context);
        StreetViewSupport.checkSupported();
        throw new UnsupportedOperationException("The street view API is not supported.");
    }

    // ===========================================================
    // Public Methods
    // ===========================================================

    @Deprecated
    public final StreetViewPanorama getStreetViewPanorama()
    {
        // Always returns null; no StreetViewPanorama is created anywhere in this class.
        return null;
    }

}
