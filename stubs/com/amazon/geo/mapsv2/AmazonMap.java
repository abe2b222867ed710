// Stand-in for the Amazon Maps v2 SDK (com.amazon.geo.mapsv2; its map engine is not available here): only the
// members AmazonMapController and LocationFragment call. No renderer: it keeps camera and markers in memory.
package com.amazon.geo.mapsv2;

import android.os.Handler;
import android.os.Looper;

import com.amazon.geo.mapsv2.model.CameraPosition;
import com.amazon.geo.mapsv2.model.LatLng;
import com.amazon.geo.mapsv2.model.Marker;
import com.amazon.geo.mapsv2.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the camera and markers in memory and draws nothing, unlike the Amazon map; the map type,
 * marker clicks and my-location settings are ignored.
 */
public final class AmazonMap {
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2f);
    private final List<Marker> markers = new ArrayList<Marker>();
    private final UiSettings uiSettings = new UiSettings();
    private OnCameraChangeListener cameraChangeListener;

    AmazonMap() {
    }

    public final CameraPosition getCameraPosition() {
        return camera;
    }

    public final Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options.getPosition(), options.getTitle(), markers);
        markers.add(marker);
        return marker;
    }

    public final void setMapType(int type) {
    }

    public final void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    public final void setOnMarkerClickListener(OnMarkerClickListener listener) {
    }

    /**
     * Sets the camera, then tells the camera-change listener.
     */
    public final void moveCamera(CameraUpdate update) {
        camera = new CameraPosition(update.target, update.zoom);
        if (cameraChangeListener != null) {
            cameraChangeListener.onCameraChange(camera);
        }
    }

    /**
     * Moves at once like moveCamera, then posts onFinish.
     */
    public final void animateCamera(CameraUpdate update, int duration, final CancelableCallback callback) {
        // Jumps at once instead of animating over duration; onFinish is posted to the main thread
        // and onCancel never fires.
        moveCamera(update);
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.onFinish();
                }
            });
        }
    }

    public final void setMyLocationEnabled(boolean enable) {
    }

    public final float getMaxZoomLevel() {
        return 21f;
    }

    public final float getMinZoomLevel() {
        return 2f;
    }

    public final UiSettings getUiSettings() {
        return uiSettings;
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }
}
