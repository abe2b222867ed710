/*
 * Adapts the Amazon map SDK to MapController. initialize prepares the SDK, builds a MapView and
 * hands it this object. When the map arrives through a(map), it is stored, fixed settings are
 * applied, this object is registered for marker clicks and camera changes, and the listener is
 * told. Every camera, zoom and marker method goes through the stored map, so it must wait until
 * isMapReady is true. The lifecycle methods forward directly to the MapView.
 */
package us.bridanix.lighting.ui.settings.maps;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.view.View;

import com.amazon.geo.mapsv2.MapView;
import com.amazon.geo.mapsv2.e;
import com.amazon.geo.mapsv2.f;
import com.amazon.geo.mapsv2.g;
import com.amazon.geo.mapsv2.model.CameraPosition;
import com.amazon.geo.mapsv2.model.LatLng;
import com.amazon.geo.mapsv2.model.MarkerOptions;
import com.amazon.geo.mapsv2.model.j;

import junit.framework.Assert;

public class AmazonMapController extends MapController implements com.amazon.geo.mapsv2.a_2.c_2, com.amazon.geo.mapsv2.a_2.e, g {
    private MapView mapView;
    /**
     * This stays null until a(map) runs. isMapReady tests it, and every camera or marker call
     * dereferences it.
     */
    private com.amazon.geo.mapsv2.a_2 map;
    private MapListener listener;

    @Override
    public Object addMarker(Location location, String name) {
        LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
        // The marker is built from the location's latitude and longitude and the given name. The
        // returned object is the handle removeMarker later accepts.
        return map.a(new MarkerOptions().a(latLng).a(name).a(false));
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
    public void animateCamera(Location loc, float zoomPct, final CancelableCallback callback) {
        LatLng latLng = new LatLng(loc.getLatitude(), loc.getLongitude());
        final int ANIM_DURATION = 1000;
        // The anonymous callback maps the SDK's two outcomes onto CancelableCallback: a() reports
        // onCancel and b() reports onFinish. A null callback drops both.
        map.a(e.a(latLng, zoomPct), ANIM_DURATION, new com.amazon.geo.mapsv2.a_2.a_3() {
            @Override
            public void a() {
                if (callback != null) {
                    callback.onCancel();
                }
            }

            @Override
            public void b() {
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
        f.a(context);

        mapView = new MapView(context);
        // The saved state is passed on so the view can restore itself.
        mapView.a(savedInstanceState);
        mapView.a(this);
    }

    @Override
    public void moveCamera(Location location, float zoomPct) {
        LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
        // Jumps to the position without animation and without a completion callback, unlike
        // animateCamera.
        map.a(e.a(latLng, zoomPct));
    }

    @Override
    public void onCreateMap(Bundle bundle) {
        mapView.b(bundle);
    }

    @Override
    public void a(com.amazon.geo.mapsv2.a_2 mapWrapper) {
        // Storing the map here is what makes isMapReady true.
        this.map = mapWrapper;

        map.a(1);
        map.a(true);
        map.d().e(false);
        map.d().a(false);
        map.d().d(false);
        map.d().f(false);
        map.d().g(false);
        map.d().h(true);
        map.d().c(false);
        map.d().b(false);

        // The casts pick the registration call for each listener interface, since this class
        // implements several.
        map.a((com.amazon.geo.mapsv2.a_2.c_2) this);
        map.a((com.amazon.geo.mapsv2.a_2.e) this);

        // The listener is told last, so the map is fully configured before it starts issuing
        // camera or marker calls.
        listener.onMapReady(this);
    }

    @Override
    public void a(CameraPosition cameraPosition) {
        // The passed position is ignored. The location and zoom are read back from the map via
        // getCameraLocation and getZoom.
        listener.onCameraMove(getCameraLocation(), getZoom());
    }

    @Override
    public void removeMarker(Object marker) {
        // Anything that is not a marker handle, including null, is ignored.
        if (marker instanceof j) {
            ((j) marker).c();
        }
    }

    @Override
    public boolean isMapReady() {
        return (map != null);
    }

    @Override
    public boolean a(j marker) {
        // The provider string is empty, and only latitude and longitude are filled from the
        // marker's position.
        Location location = new Location("");
        location.setLatitude(marker.a().a);
        location.setLongitude(marker.a().b);
        // The marker's id string is passed to the listener along with its position.
        listener.onMarkerClicked(location, marker.b());
        return true;
    }

    @Override
    public View getMapView() {
        return mapView;
    }

    @Override
    public float getZoom() {
        return map.a().d;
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
        // Builds a new Location on each call from the current camera position, setting only
        // latitude and longitude.
        CameraPosition pos = map.a();
        Location location = new Location("");
        location.setLatitude(pos.b.a);
        location.setLongitude(pos.b.b);
        return location;
    }

    @Override
    public void resumeMap() {
        mapView.d();
    }

    @Override
    public void pauseMap() {
        mapView.c();
    }

    @Override
    public void startMap() {
        mapView.b();
    }

    @Override
    public void stopMap() {
        mapView.a();
    }
}
