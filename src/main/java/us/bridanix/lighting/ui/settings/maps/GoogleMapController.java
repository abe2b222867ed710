/*
 * Adapts the Google Maps SDK to MapController in the same shape as the Amazon adapter. initialize
 * prepares the SDK, creates a MapView and hands it this object. The map later arrives through
 * a(map), where it is stored and configured, this object is registered for marker clicks and
 * camera moves, and the listener hears onMapReady. Until then the map field is null, so every
 * camera, zoom and marker method depends on isMapReady being true. The lifecycle methods forward
 * directly to the MapView, and the view is what getMapView returns for the host layout.
 */
package us.bridanix.lighting.ui.settings.maps;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.view.View;

import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.d;
import com.google.android.gms.maps.e;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import junit.framework.Assert;

public class GoogleMapController extends MapController implements com.google.android.gms.maps.c_2.b_2, com.google.android.gms.maps.c_2.c_3, e {
    private MapView mapView;
    /**
     * Null until a(map) runs. Every camera, zoom and marker method dereferences it.
     */
    private com.google.android.gms.maps.c_2 map;
    private MapListener listener;

    @Override
    public Object addMarker(Location location, String name) {
        LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
        // The marker is placed at the location's latitude and longitude with the given name. The
        // returned object is the handle removeMarker expects.
        return map.a(new MarkerOptions().a(latLng).a(name).a(false));
    }

    @Override
    public void animateZoom(float cameraZoom, final CancelableCallback cancelableCallback) {
        // Keeps the current target and changes only the zoom by going through animateCamera, so
        // the map must already be ready.
        animateCamera(getCameraLocation(), cameraZoom, cancelableCallback);
    }

    @Override
    public void animateLocation(Location location, CancelableCallback cancelableCallback) {
        // Keeps the current zoom and animates only to the new location.
        animateCamera(location, getZoom(), cancelableCallback);
    }

    @Override
    public void animateCamera(Location loc, float zoomPct, final CancelableCallback callback) {
        LatLng latLng = new LatLng(loc.getLatitude(), loc.getLongitude());
        final int ANIM_DURATION = 1000;
        // In this SDK's callback, a() reports onFinish and b() reports onCancel. This order is the
        // reverse of the Amazon adapter's method names, but it gives the same CancelableCallback
        // outcome. A null callback drops both.
        map.a(com.google.android.gms.maps.b_2.a(latLng, zoomPct), ANIM_DURATION, new com.google.android.gms.maps.c_2.a_2() {
            @Override
            public void a() {
                if (callback != null) {
                    callback.onFinish();
                }
            }

            @Override
            public void b() {
                if (callback != null) {
                    callback.onCancel();
                }
            }
        });
    }

    @Override
    public void initialize(Context context, Bundle savedInstanceState, MapListener mapListener) {
        // Fails with an assertion error for a null listener, because map events later call it
        // without checking.
        Assert.assertNotNull(mapListener);
        listener = mapListener;
        // Initialize the SDK
        d.a(context);

        mapView = new MapView(context);
        // The saved instance state is passed into the view.
        mapView.a(savedInstanceState);
        mapView.a(this);
    }

    @Override
    public void moveCamera(Location location, float zoomPct) {
        LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
        // An immediate camera change with no animation and no callback.
        map.a(com.google.android.gms.maps.b_2.a(latLng, zoomPct));
    }

    @Override
    public void onCreateMap(Bundle bundle) {
        mapView.b(bundle);
    }

    @Override
    public void a(com.google.android.gms.maps.c_2 googleMap) {
        // From this point isMapReady returns true.
        this.map = googleMap;

        map.a(1);
        map.a(true);
        map.d().g(false);
        map.d().b(false);
        map.d().c(false);
        map.d().f(false);
        map.d().a(false);
        map.d().e(true);
        map.d().h(false);
        map.d().d(false);

        // The casts choose the registration for each listener interface this class implements.
        map.a((com.google.android.gms.maps.c_2.b_2) this);
        map.a((com.google.android.gms.maps.c_2.c_3) this);

        // Called after all settings and registrations, so the listener sees a fully configured
        // map.
        listener.onMapReady(this);
    }

    @Override
    public void a(CameraPosition cameraPosition) {
        // The argument is ignored. Location and zoom are re-read from the map.
        listener.onCameraMove(getCameraLocation(), getZoom());
    }

    @Override
    public void removeMarker(Object marker) {
        // Objects that are not marker handles, including null, are ignored.
        if (marker instanceof com.google.android.gms.maps.model.c_2) {
            ((com.google.android.gms.maps.model.c_2) marker).a();
        }
    }

    @Override
    public boolean isMapReady() {
        return (map != null);
    }

    @Override
    public boolean a(com.google.android.gms.maps.model.c_2 marker) {
        // Only latitude and longitude are set. The provider string is empty.
        Location location = new Location("");
        location.setLatitude(marker.b().a);
        location.setLongitude(marker.b().b);
        // The marker's id string is reported together with its position.
        listener.onMarkerClicked(location, marker.c());
        return true;
    }

    @Override
    public View getMapView() {
        return mapView;
    }

    @Override
    public float getZoom() {
        return map.a().b;
    }

    @Override
    public float getMaxZoom() {
        return map.c();
    }

    @Override
    public float getMinZoom() {
        return map.b();
    }

    @Override
    public Location getCameraLocation() {
        // A new Location is built on each call from the camera target, with only latitude and
        // longitude set.
        CameraPosition pos = map.a();
        Location location = new Location("");
        location.setLatitude(pos.a.a);
        location.setLongitude(pos.a.b);
        return location;
    }

    @Override
    public void resumeMap() {
        mapView.a();
    }

    @Override
    public void pauseMap() {
        mapView.b();
    }

    @Override
    public void startMap() {
        mapView.d();
    }

    @Override
    public void stopMap() {
        mapView.c();
    }
}
