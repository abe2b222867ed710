/*
 * Defines one map interface that settings screens drive without knowing which vendor map is behind
 * it. Callers call initialize first and then forward the host's lifecycle through saveMapState,
 * onLowMemory, resumeMap, pauseMap and destroyMap. Camera, zoom and marker calls must wait for
 * MapListener.onMapReady. addMarker returns an opaque handle that only removeMarker consumes.
 */
package us.bridanix.lighting.ui.settings.maps;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.view.View;

/**
 * A simple wrapper to control functions found on both Google Maps and Amazon Maps.
 */
public abstract class MapController {
    public interface MapListener {
        /**
         * Receives the controller itself once the underlying map exists. From then on isMapReady
         * is true and camera and marker calls can be made.
         */
        void onMapReady(MapController mapController);

        void onMarkerClicked(Location loc, String name);

        void onCameraMove(Location cameraLocation, float zoom);
    }

    public abstract void initialize(Context context, Bundle savedInstanceState, MapListener listener);

    public abstract void saveMapState(Bundle bundle);

    public abstract void moveCamera(Location location, float cameraZoom);

    public abstract void animateZoom(float cameraZoom, CancelableCallback cancelableCallback);

    public abstract void animateLocation(Location location, CancelableCallback cancelableCallback);

    public abstract void animateCamera(Location loc, float zoom, CancelableCallback cancelableCallback);

    public abstract View getMapView();

    public abstract void resumeMap();

    public abstract void pauseMap();

    public abstract void onLowMemory();

    public abstract void destroyMap();

    /**
     * The returned object is vendor-specific. Keep it and pass it back unchanged to removeMarker.
     */
    public abstract Object addMarker(Location location, String name);

    public abstract void removeMarker(Object marker);

    public abstract boolean isMapReady();

    public abstract float getZoom();

    public abstract float getMaxZoom();

    public abstract float getMinZoom();

    public abstract Location getCameraLocation();

    public interface CancelableCallback {
        void onFinish();
        void onCancel();
    }
}
