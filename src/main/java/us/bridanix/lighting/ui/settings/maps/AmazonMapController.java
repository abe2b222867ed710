/*
 * Adapts the Amazon map SDK to MapController. initialize prepares the SDK, builds a MapView and
 * hands it this object. When the map arrives through onMapReady(map), it is stored, fixed settings are
 * applied, this object is registered for marker clicks and camera changes, and the listener is
 * told. Every camera, zoom and marker method goes through the stored map, so it must wait until
 * isMapReady is true. The lifecycle methods forward directly to the MapView.
 */
package us.bridanix.lighting.ui.settings.maps;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.view.View;

import com.amazon.geo.mapsv2.AmazonMap;
import com.amazon.geo.mapsv2.CameraUpdateFactory;
import com.amazon.geo.mapsv2.MapView;
import com.amazon.geo.mapsv2.MapsInitializer;
import com.amazon.geo.mapsv2.OnMapReadyCallback;
import com.amazon.geo.mapsv2.model.CameraPosition;
import com.amazon.geo.mapsv2.model.LatLng;
import com.amazon.geo.mapsv2.model.Marker;
import com.amazon.geo.mapsv2.model.MarkerOptions;

import junit.framework.Assert;

public class AmazonMapController extends MapController implements AmazonMap.OnCameraChangeListener, AmazonMap.OnMarkerClickListener, OnMapReadyCallback {
    private MapView mapView;
    /**
     * This stays null until onMapReady(map) runs. isMapReady tests it, and every camera or marker call
     * dereferences it.
     */
    private AmazonMap map;
    private MapListener listener;

    @Override
    public Object addMarker(Location location, String name) {
        LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
        // The marker is built from the location's latitude and longitude and the given name. The
        // returned object is the handle removeMarker later accepts.
        return map.addMarker(new MarkerOptions().position(latLng).title(name).draggable(false));
    }

    @Override
    public void animateZoom(float cameraZoom, final CancelableCallback cancelableCallback) {
        // Keeps the current camera target and changes only the zoom by reusing animateCamera. It
        // reads the map, so the map must be ready.
        animateCamera(getCameraLocation(), cameraZoom, cancelableCallback);
    }

    @Override
    public void animateLocation(Location location, final CancelableCallback cancelableCallback) {
        // Keeps the current zoom and moves only the target.
        animateCamera(location, getZoom(), cancelableCallback);
    }

    @Override
    public void animateCamera(Location loc, float zoom, final CancelableCallback callback) {
        LatLng latLng = new LatLng(loc.getLatitude(), loc.getLongitude());
        final int ANIM_DURATION = 1000;
        // The anonymous callback maps the SDK's two outcomes onto the CancelableCallback methods of
        // the same names. A null callback drops both.
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, zoom), ANIM_DURATION, new AmazonMap.CancelableCallback() {
            @Override
            public void onCancel() {
                if (callback != null) {
                    callback.onCancel();
                }
            }

            @Override
            public void onFinish() {
                if (callback != null) {
                    callback.onFinish();
                }
            }
        });
    }

    @Override
    public void initialize(Context context, Bundle savedInstanceState, MapListener mapListener) {
        // Fails with an assertion error when no listener is given, because later map events call
        // the listener without a null check.
        Assert.assertNotNull(mapListener);
        listener = mapListener;
        // Initialize the SDK
        MapsInitializer.initialize(context);

        mapView = new MapView(context);
        // The saved state is passed on so the view can restore itself.
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(this);
    }

    @Override
    public void moveCamera(Location location, float zoom) {
        LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
        // Jumps to the position without animation and without a completion callback, unlike
        // animateCamera.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, zoom));
    }

    @Override
    public void saveMapState(Bundle bundle) {
        mapView.saveState(bundle);
    }

    @Override
    public void onMapReady(AmazonMap amazonMap) {
        // Storing the map here is what makes isMapReady true.
        this.map = amazonMap;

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

        // The listener is told last, so the map is fully configured before it starts issuing
        // camera or marker calls.
        listener.onMapReady(this);
    }

    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
        // The passed position is ignored. The location and zoom are read back from the map via
        // getCameraLocation and getZoom.
        listener.onCameraMove(getCameraLocation(), getZoom());
    }

    @Override
    public void removeMarker(Object marker) {
        // Anything that is not a marker handle, including null, is ignored.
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
        // The provider string is empty, and only latitude and longitude are filled from the
        // marker's position.
        Location location = new Location("");
        location.setLatitude(marker.getPosition().latitude);
        location.setLongitude(marker.getPosition().longitude);
        // The marker's title is passed to the listener along with its position.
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
        // Builds a new Location on each call from the current camera position, setting only
        // latitude and longitude.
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
