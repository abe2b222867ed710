/*
 * Adapts the Google Maps SDK to MapController in the same shape as the Amazon adapter. initialize
 * prepares the SDK, creates a MapView and hands it this object. The map later arrives through
 * onMapReady(map), where it is stored and configured, this object is registered for marker clicks and
 * camera moves, and the listener hears onMapReady. Until then the map field is null, so every
 * camera, zoom and marker method depends on isMapReady being true. The lifecycle methods forward
 * directly to the MapView, and the view is what getMapView returns for the host layout.
 */
package us.bridanix.lighting.ui.settings.maps;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.view.View;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import junit.framework.Assert;

public class GoogleMapController extends MapController implements GoogleMap.OnCameraChangeListener, GoogleMap.OnMarkerClickListener, OnMapReadyCallback {
    private MapView mapView;
    /**
     * Null until onMapReady(map) runs. Every camera, zoom and marker method dereferences it.
     */
    private GoogleMap map;
    private MapListener listener;

    @Override
    public Object addMarker(Location location, String name) {
        LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
        // The marker is placed at the location's latitude and longitude with the given name. The
        // returned object is the handle removeMarker expects.
        return map.addMarker(new MarkerOptions().position(latLng).title(name).draggable(false));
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
    public void animateCamera(Location loc, float zoom, final CancelableCallback callback) {
        LatLng latLng = new LatLng(loc.getLatitude(), loc.getLongitude());
        final int ANIM_DURATION = 1000;
        // The SDK's onFinish and onCancel are forwarded to the CancelableCallback methods of the same
        // names. A null callback drops both.
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, zoom), ANIM_DURATION, new GoogleMap.CancelableCallback() {
            @Override
            public void onFinish() {
                if (callback != null) {
                    callback.onFinish();
                }
            }

            @Override
            public void onCancel() {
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
        MapsInitializer.initialize(context);

        mapView = new MapView(context);
        // The saved instance state is passed into the view.
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(this);
    }

    @Override
    public void moveCamera(Location location, float zoom) {
        LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
        // An immediate camera change with no animation and no callback.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, zoom));
    }

    @Override
    public void saveMapState(Bundle bundle) {
        mapView.onSaveInstanceState(bundle);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // From this point isMapReady returns true.
        this.map = googleMap;

        map.setMapType(1);
        map.setMyLocationEnabled(true);
        map.getUiSettings().setRotateGesturesEnabled(false);
        map.getUiSettings().setCompassEnabled(false);
        map.getUiSettings().setMyLocationButtonEnabled(false);
        map.getUiSettings().setTiltGesturesEnabled(false);
        map.getUiSettings().setZoomControlsEnabled(false);
        map.getUiSettings().setZoomGesturesEnabled(true);
        map.getUiSettings().setMapToolbarEnabled(false);
        map.getUiSettings().setIndoorLevelPickerEnabled(false);

        // Registers this object for each listener interface it implements.
        map.setOnCameraChangeListener(this);
        map.setOnMarkerClickListener(this);

        // Called after all settings and registrations, so the listener sees a fully configured
        // map.
        listener.onMapReady(this);
    }

    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
        // The argument is ignored. Location and zoom are re-read from the map.
        listener.onCameraMove(getCameraLocation(), getZoom());
    }

    @Override
    public void removeMarker(Object marker) {
        // Objects that are not marker handles, including null, are ignored.
        if (marker instanceof Marker) {
            ((Marker) marker).remove();
        }
    }

    @Override
    public boolean isMapReady() {
        return (map != null);
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Only latitude and longitude are set. The provider string is empty.
        Location location = new Location("");
        location.setLatitude(marker.getPosition().latitude);
        location.setLongitude(marker.getPosition().longitude);
        // The marker's title is reported together with its position.
        listener.onMarkerClicked(location, marker.getTitle());
        return true;
    }

    @Override
    public View getMapView() {
        return mapView;
    }

    @Override
    public float getZoom() {
        return map.getCameraPosition().zoom;
    }

    @Override
    public float getMaxZoom() {
        return map.getMaxZoomLevel();
    }

    @Override
    public float getMinZoom() {
        return map.getMinZoomLevel();
    }

    @Override
    public Location getCameraLocation() {
        // A new Location is built on each call from the camera target, with only latitude and
        // longitude set.
        CameraPosition pos = map.getCameraPosition();
        Location location = new Location("");
        location.setLatitude(pos.target.latitude);
        location.setLongitude(pos.target.longitude);
        return location;
    }

    @Override
    public void resumeMap() {
        mapView.onResume();
    }

    @Override
    public void pauseMap() {
        mapView.onPause();
    }

    @Override
    public void onLowMemory() {
        mapView.onLowMemory();
    }

    @Override
    public void destroyMap() {
        mapView.onDestroy();
    }
}
