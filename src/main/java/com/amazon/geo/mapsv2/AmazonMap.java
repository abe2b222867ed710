/*
 * Public map facade that forwards each call to an internal map delegate. On the way in,
 * ModelConverter turns public model types into the delegate's primitives, and on the way out it
 * turns them back. Listeners and callbacks pass through small private adapters that implement the
 * delegate-side interfaces, so engine events reach the caller as public types such as
 * CameraPosition and Marker. The constructor links the delegate back to this facade, and equality
 * and hashing depend only on the delegate.
 */
package com.amazon.geo.mapsv2;

import com.amazon.geo.mapsv2.internal.IMapDelegate;
import com.amazon.geo.mapsv2.model.CameraPosition;
import com.amazon.geo.mapsv2.model.Marker;
import com.amazon.geo.mapsv2.model.MarkerOptions;
import com.amazon.geo.mapsv2.model.conversion.ModelConverter;
import com.amazon.geo.mapsv2.model.internal.ICameraPositionPrimitive;
import com.amazon.geo.mapsv2.model.internal.IMarkerDelegate;
import com.amazon.geo.mapsv2.pvt.DelegateWrapper;
import com.amazon.geo.mapsv2.pvt.DelegateWrappers;

public final class AmazonMap
{
    // ===========================================================
    // Fields
    // ===========================================================
    private final IMapDelegate delegate;

    // ===========================================================
    // Constructors
    // ===========================================================
    AmazonMap(final IMapDelegate map)
    {
        this.delegate = map;
        // Registers this facade on the delegate. MapView's ready callback reads it back with
        // getWrapper, so callers get this same instance instead of a second wrapper.
        map.setWrapper(this);
    }

    // ===========================================================
    // Public Methods
    // ===========================================================
    public final CameraPosition getCameraPosition()
    {
        return ModelConverter.convert(delegate.getCameraPosition());
    }

    public final Marker addMarker(final MarkerOptions options)
    {
        // The delegate returns an internal marker, which DelegateWrappers.wrap turns into the
        // public Marker through the markerWrapper converter.
        return DelegateWrappers.wrap(delegate.addMarker(ModelConverter.convert(options)), DelegateConverters.markerWrapper);
    }

    public final void setMapType(final int type)
    {
        delegate.setMapType(type);
    }

    public final void setOnCameraChangeListener(final OnCameraChangeListener listener)
    {
        // A null listener wraps to null, so passing null hands null to the delegate rather than an
        // adapter. The marker click listener and the animation callback behave the same way.
        delegate.setOnCameraChangeListener(CameraChangeWrapper.wrap(listener));
    }

    public final void setOnMarkerClickListener(final OnMarkerClickListener listener)
    {
        delegate.setOnMarkerClickListener(MarkerClickWrapper.wrap(listener));
    }

    public final void moveCamera(final CameraUpdate update)
    {
        delegate.moveCamera(ModelConverter.convert(update));
    }

    public final void animateCamera(final CameraUpdate update, final int duration, final CancelableCallback callback)
    {
        // The duration passes through unchanged. A non-null callback is adapted so the engine's
        // onFinish and onCancel reach it.
        delegate.animateCamera(ModelConverter.convert(update), duration, CancelableCallbackWrapper.wrap(callback));
    }

    public final void setMyLocationEnabled(final boolean enable)
    {
        delegate.setMyLocationEnabled(enable);
    }

    public final float getMaxZoomLevel()
    {
        return this.delegate.getMaxZoomLevel();
    }

    public final float getMinZoomLevel()
    {
        return this.delegate.getMinZoomLevel();
    }

    public final UiSettings getUiSettings()
    {
        return DelegateWrappers.wrap(delegate.getUiSettings(), DelegateConverters.uiSettingsWrapper);
    }

    // ===========================================================
    // Methods
    // ===========================================================
    @Override
    public boolean equals(final Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        final AmazonMap other = (AmazonMap)obj;
        // Facades are equal when their delegates are equal by the delegate's own equals, so two
        // facades over one delegate compare equal.
        return delegate == null ? other.delegate == null : delegate.equals(other.delegate);
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        // With a delegate hash of 5 the result is 31 * 1 + 5 = 36. It stays consistent with equals
        // because both read only the delegate.
        result = prime * result + (delegate == null ? 0 : delegate.hashCode());
        return result;
    }

    // ===========================================================
    // Inner and Anonymous Classes
    // ===========================================================
    private static class MarkerClickWrapper extends DelegateWrapper<OnMarkerClickListener> implements IMapDelegate.IOnMarkerClickListenerDelegate
    {
        private MarkerClickWrapper(final OnMarkerClickListener wrappedObject)
        {
            super(wrappedObject);
        }

        private static IMapDelegate.IOnMarkerClickListenerDelegate wrap(final OnMarkerClickListener listener)
        {
            return listener == null ? null : new MarkerClickWrapper(listener);
        }

        @Override
        public boolean onMarkerClick(final IMarkerDelegate marker)
        {
            // Converts the engine's marker delegate into a public Marker before calling the user
            // listener, and returns the listener's answer to the engine unchanged.
            return get().onMarkerClick(DelegateWrappers.wrap(marker, Marker.class));
        }
    }

    private static class CancelableCallbackWrapper extends DelegateWrapper<CancelableCallback> implements IMapDelegate.ICancelableCallbackDelegate
    {
        private CancelableCallbackWrapper(final CancelableCallback wrappedObject)
        {
            super(wrappedObject);
        }

        private static IMapDelegate.ICancelableCallbackDelegate wrap(final CancelableCallback listener)
        {
            return listener == null ? null : new CancelableCallbackWrapper(listener);
        }

        /**
         * Forwards straight to the wrapped callback. In the shown code, adapters are only created
         * by wrap for non-null callbacks, so get() has a target here.
         */
        @Override
        public void onCancel()
        {
            get().onCancel();
        }

        @Override
        public void onFinish()
        {
            get().onFinish();
        }
    }

    private static class CameraChangeWrapper extends DelegateWrapper<OnCameraChangeListener> implements IMapDelegate.IOnCameraChangeListenerDelegate
    {
        public CameraChangeWrapper(final OnCameraChangeListener wrappedObject)
        {
            super(wrappedObject);
        }

        private static IMapDelegate.IOnCameraChangeListenerDelegate wrap(final OnCameraChangeListener listener)
        {
            return listener == null ? null : new CameraChangeWrapper(listener);
        }

        /**
         * Converts the engine's camera primitive into a public CameraPosition for each change
         * event.
         */
        @Override
        public void onCameraChange(final ICameraPositionPrimitive position)
        {
            get().onCameraChange(ModelConverter.convert(position));
        }
    }

    /**
     * Receives the new camera position each time the delegate reports a camera change.
     */
    public interface OnCameraChangeListener
    {
        void onCameraChange(CameraPosition position);
    }

    /**
     * Passed to animateCamera; the engine's onFinish and onCancel events are forwarded to it.
     */
    public interface CancelableCallback
    {
        void onFinish();

        void onCancel();
    }

    /**
     * The boolean returned here is handed back to the engine unchanged.
     */
    public interface OnMarkerClickListener
    {
        boolean onMarkerClick(Marker marker);
    }

}
