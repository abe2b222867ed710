/*
 * Lets the user pick a location on a map and stores it in the client's system properties. When the
 * view is set up it picks an AmazonMapController or a GoogleMapController and inserts that
 * controller's view into map_frame. When onMapReady fires, it centers the camera on the stored
 * location, or else on the last network fix, and then shows the hidden controls. A search field
 * geocodes the typed text on a background task and places a single marker, while camera callbacks
 * and QueryCallback keep searchQuery matched to what the camera shows. The save menu item sends
 * the camera center and searchQuery in a SetSystemPropertiesCommand, and RequestCallback either restores
 * the controls or closes the screen.
 */
package us.bridanix.lighting.ui.settings;

import android.app.Activity;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.IOException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import us.bridanix.lighting.Application;
import us.bridanix.lighting.R;
import us.bridanix.lighting.client.Client;
import us.bridanix.lighting.client.Command;
import us.bridanix.lighting.client.Response;
import us.bridanix.lighting.client.ResponseCallback;
import us.bridanix.lighting.client.command.SetSystemPropertiesCommand;
import us.bridanix.lighting.client.model.DmsLocation;
import us.bridanix.lighting.client.model.Property;
import us.bridanix.lighting.client.model.PropertyList;
import us.bridanix.lighting.client.model.SystemPropertyKeys;
import us.bridanix.lighting.ui.ToolbarTitleFragment;
import us.bridanix.lighting.ui.settings.maps.AmazonMapController;
import us.bridanix.lighting.ui.settings.maps.GoogleMapController;
import us.bridanix.lighting.ui.settings.maps.MapController;

/**
 * Implements LocationListener only to learn when a network fix arrives, which lets the compass
 * button be enabled; the status and provider callbacks are left empty.
 */
public class LocationFragment extends ToolbarTitleFragment implements LocationListener, TextView.OnEditorActionListener, MapController.MapListener {

    private static final String TAG = "LocationFragment";

    private LocationManager locationManager;
    private MapController mapController;
    private ImageButton compassButton;
    private ImageButton zoomInButton;
    private ImageButton zoomOutButton;
    private EditText searchField;
    private Geocoder geocoder;
    /**
     * Label of the search result that the camera currently shows. It becomes null once the camera
     * moves, and saveLocation sends it as the locationInfo property.
     */
    private String searchQuery;
    /**
     * Holds the Bundle received by onCreate(Bundle) so that onViewCreated(View, Bundle) can pass it to initialize; it
     * may be null.
     */
    private Bundle savedState;
    private View mapView;
    private View homeButton;
    private View controlsView;
    /**
     * Handle returned by addMarker. addSearchMarker removes the old handle before it adds a new
     * one, so at most one search marker exists at a time.
     */
    private Object searchMarker;

    private final View.OnClickListener compassListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Log.i(TAG, "User pressed compass");
            moveToCurrentLocation();
        }
    };

    private final View.OnClickListener zoomInListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Log.i(TAG, "User pressed zoom in");
            // Each press multiplies the zoom by 1.2, and zoom out uses the reciprocal, so one
            // press in followed by one press out returns to the same level unless clamping
            // applied.
            zoomBy(1.2f);
        }
    };

    private final View.OnClickListener zoomOutListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Log.i(TAG, "User pressed zoom out");
            zoomBy(1f / 1.2f);
        }
    };

    /**
     * Carries a query across a camera move. onCameraMove sets searchQuery to null while the camera
     * moves, so onFinish puts the query back afterwards; a cancelled move leaves an empty string
     * instead.
     */
    private class QueryCallback implements MapController.CancelableCallback {

        private final String query;

        public QueryCallback(String query) {
            this.query = query;
        }

        @Override
        public void onFinish() {
            setSearchQuery(query);
        }

        @Override
        public void onCancel() {
            setSearchQuery("");
        }
    }

    /**
     * Multiplies the current zoom and clamps the result to the controller's range. For example,
     * zoom 9 × 1.2 = 10.8 becomes 10 when the maximum is 10. The current searchQuery is passed
     * along so that zooming alone keeps the search label.
     */
    private void zoomBy(float zoom) {
        Log.i(TAG, "Zooming by " + zoom);
        float newZoom = mapController.getZoom() * zoom;
        newZoom = Math.max(mapController.getMinZoom(), newZoom);
        newZoom = Math.min(mapController.getMaxZoom(), newZoom);
        mapController.animateZoom(newZoom, new QueryCallback(searchQuery));
    }

    private void moveToMarker(Location location, String query, float zoom) {
        mapController.animateCamera(location, zoom, new QueryCallback(query));
    }

    private void addSearchMarker(String query, Address address) {
        Log.i(TAG, "Adding marker for search result: " + address + ", search=" + query);

        if (searchMarker != null) {
            mapController.removeMarker(searchMarker);
            searchMarker = null;
        }

        // Builds a Location from the geocoded latitude and longitude only, with an empty provider
        // name.
        Location newLoc = new Location("");
        newLoc.setLatitude(address.getLatitude());
        newLoc.setLongitude(address.getLongitude());

        searchMarker = mapController.addMarker(newLoc, query);
        // A fresh search result is shown at zoom 12, closer than the zoom 8 that onMapReady uses
        // for the first view.
        moveToMarker(newLoc, query, 12f);
    }

    private void setControlsEnabled(boolean enabled) {
        mapView.setEnabled(enabled);
        zoomInButton.setEnabled(enabled);
        zoomOutButton.setEnabled(enabled);
        // The compass also needs a ready map and a cached network fix, because
        // moveToCurrentLocation does nothing without a fix.
        compassButton.setEnabled(enabled && mapController.isMapReady() && locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER) != null);
        searchField.setEnabled(enabled);
        // Rebuilds the options menu so that onPrepareOptionsMenu(Menu) reads mapView.isEnabled() again for the save
        // item.
        getActivity().invalidateOptionsMenu();
    }

    /**
     * Defers the assignment through getView().post instead of writing the field directly. When getView()
     * returns null, the query is discarded and searchQuery keeps its old value.
     */
    private void setSearchQuery(final String query) {
        if (getView() != null) {
            getView().post(new Runnable() {
                @Override
                public void run() {
                    searchQuery = query;
                }
            });
        }
    }

    private void moveToCurrentLocation() {
        // Uses only the network provider's cached fix; when no fix exists the camera stays where
        // it is.
        Location currLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        if (currLocation != null) {
            Log.i(TAG, "Going to current location " + currLocation);
            mapController.animateLocation(currLocation, null);
        }
    }

    private void saveLocation() {
        // Controls stay disabled until RequestCallback answers: on success the screen closes, and
        // on failure the controls are enabled again.
        setControlsEnabled(false);

        Client client = Application.getInstance().getClient();

        // Set the new properties.
        PropertyList propertyList = new PropertyList();

        // A null searchQuery, meaning the camera moved after the last search, is stored as an
        // empty string.
        propertyList.putProperty(new Property(SystemPropertyKeys.locationInfo, searchQuery != null ? searchQuery : ""));

        // The saved position is the camera center, not the marker, so panning after a search saves
        // the point the user panned to.
        Location center = mapController.getCameraLocation();
        DmsLocation locationObj = new DmsLocation(center.getLatitude(), center.getLongitude());
        propertyList.putProperty(new Property(SystemPropertyKeys.location, locationObj));

        Log.i(TAG, "Saving location=" + locationObj + ", info=" + searchQuery);

        client.dispatchCommand(new SetSystemPropertiesCommand(propertyList), new RequestCallback(this, TAG));
    }

    @Override
    public void onPause() {
        // Pauses the map and removes the single-update listener that onMapReady or onResume() registered,
        // so no fix is delivered while the map is paused.
        super.onPause();
        mapController.pauseMap();
        locationManager.removeUpdates(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mapController.destroyMap();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.settings_location_fragment, container, false);
    }

    @Override
    public void onCameraMove(Location location, float zoom) {
        Log.i(TAG, "Camera change: location=" + location + ", zoom=" + zoom);
        // Any camera movement drops the search label, so saving after a manual pan stores an empty
        // locationInfo.
        searchQuery = null;
    }

    @Override
    public void onMarkerClicked(Location location, String markerName) {
        Log.i(TAG, "User pressed marker: " + markerName);
        // Centers on the clicked marker at the current zoom; markerName becomes the search label
        // that QueryCallback restores when the move ends.
        moveToMarker(location, markerName, mapController.getZoom());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        savedState = savedInstanceState;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        MenuItem save = menu.findItem(R.id.action_save);
        // The save item stays hidden until the map is ready and is disabled while the controls are
        // disabled, which happens during a search or a save.
        save.setVisible(mapController != null && mapController.isMapReady());
        save.setEnabled(mapView.isEnabled());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Adds the items of location_menu, including the action_save item that onPrepareOptionsMenu(Menu) and
        // onOptionsItemSelected(MenuItem) handle.
        inflater.inflate(R.menu.location_menu, menu);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Enable options in the action bar
        setHasOptionsMenu(true);

        controlsView = view.findViewById(R.id.controls);
        homeButton = view.findViewById(R.id.home);

        zoomInButton = (ImageButton) view.findViewById(R.id.plus);
        zoomInButton.setOnClickListener(zoomInListener);

        zoomOutButton = (ImageButton) view.findViewById(R.id.minus);
        zoomOutButton.setOnClickListener(zoomOutListener);

        compassButton = (ImageButton) view.findViewById(R.id.compass);
        compassButton.setOnClickListener(compassListener);

        searchField = (EditText) view.findViewById(R.id.search);
        searchField.setOnEditorActionListener(this);

        // Controls and the home button stay hidden until onMapReady shows them, so nothing can be
        // pressed before the map exists.
        controlsView.setVisibility(View.GONE);
        homeButton.setVisibility(View.GONE);

        locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);

        // Use the correct map controller depending on vendor
        if (com.amazon.geo.mapsv2.ServicesStatus.getErrorCode(getActivity()) == 0) {
            mapController = new AmazonMapController();
        } else {
            mapController = new GoogleMapController();
        }

        // Passes this fragment as the MapListener, so onMapReady, onCameraMove and onMarkerClicked
        // arrive here.
        mapController.initialize(getActivity(), savedState, this);
        mapView = mapController.getMapView();

        ViewGroup mapFrame = (ViewGroup) view.findViewById(R.id.map_frame);
        // Index 0 places the map first in map_frame, so the frame's other children are drawn on
        // top of it.
        mapFrame.addView(mapView, 0, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        geocoder = new Geocoder(getActivity());
    }

    @Override
    public void onMapReady(MapController mapController) {
        Log.i(TAG, "Map is ready to use");

        // Without a cached network fix, the compass is disabled and one update is requested on the
        // main looper; onLocationChanged enables it again when the fix arrives.
        if (locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER) == null) {
            compassButton.setEnabled(false);
            locationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, this, Looper.getMainLooper());
        }

        // Get the location information from the system properties.
        Client client = Application.getInstance().getClient();

        Location centerLocation = null;

        Property locProp =
                client.getSystemProperties().getProperty(SystemPropertyKeys.location.getKey());

        // The stored location must be a JSON object. If parsing fails, centerLocation stays null
        // and the code falls back to the last network fix, so the order is stored location, then
        // network fix, then no move.
        if (locProp != null && locProp.getValue() instanceof JSONObject) {
            try {
                DmsLocation loc = new DmsLocation(locProp.asJsonObject());
                centerLocation = new Location("");
                centerLocation.setLatitude(loc.getLatitude());
                centerLocation.setLongitude(loc.getLongitude());
            } catch (JSONException ex) {
                Log.e(TAG, "Could not get system location", ex);
            }
        }

        if (centerLocation == null) {
            centerLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }

        if (centerLocation != null) {
            // Opens at zoom 8. When neither source yields a location, the camera is left where the
            // controller created it.
            this.mapController.moveCamera(centerLocation, 8f);
        }

        // The label is loaded after that move, whose onCameraMove clears searchQuery.
        Property searchData =
                client.getSystemProperties().getProperty(SystemPropertyKeys.locationInfo.getKey());

        // Only a String value is taken as the search label; any other type leaves searchQuery
        // unchanged.
        if (searchData != null && searchData.getValue() instanceof String) {
            searchQuery = searchData.asString();
        }

        // Controls, the home button and the save item appear only now that the map is ready.
        controlsView.setVisibility(View.VISIBLE);
        homeButton.setVisibility(View.VISIBLE);
        getActivity().invalidateOptionsMenu();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.action_save:
                // Consumes the save action here; all other items go to the superclass.
                saveLocation();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected Object getTitle() {
        return R.string.settings_row_title_location;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Writes the controller's map state into outState next to whatever the superclass stores
        // there.
        mapController.saveMapState(outState);
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only the search action starts a lookup, but the method always returns true, so every
        // editor action is consumed.
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            final String query = searchField.getText().toString();
            Log.i(TAG, "Location search for: " + query);

            // The keyboard is hidden and focus cleared even when the text is empty.
            searchField.clearFocus();

            // Hide the soft keyboard.
            InputMethodManager inputManager =
                    (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(searchField.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

            // Empty text starts no geocode and leaves the map unchanged.
            if (!TextUtils.isEmpty(query)) {
                new AsyncTask<Void, Void, Address>() {

                    @Override
                    protected Address doInBackground(Void... params) {
                        try {
                            // Asks the Geocoder for at most one match. An empty list, a null list
                            // or an IOException all return null, which onPostExecute treats as no
                            // result.
                            List<Address> results = geocoder.getFromLocationName(query, 1);
                            if (results != null && !results.isEmpty()) {
                                return results.get(0);
                            }
                            Log.e(TAG, "Could not find location: " + query);
                        } catch (IOException e) {
                            Log.e(TAG, "Could not find location: " + query, e);
                        }
                        return null;
                    }

                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();

                        // Disables search, zoom and map input while the lookup runs, so a second
                        // search cannot start.
                        setControlsEnabled(false);
                    }

                    @Override
                    protected void onPostExecute(Address address) {
                        super.onPostExecute(address);

                        // Nothing is left to update when the screen was closed during the lookup.
                        if (!isAdded()) {
                            return;
                        }

                        // Controls come back whether or not a match was found; a marker is added
                        // only for a real address.
                        setControlsEnabled(true);

                        if (address != null) {
                            addSearchMarker(query, address);
                        }
                    }
                }.execute();
            }
        }
        return true;
    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {

    }

    @Override
    public void onProviderEnabled(String s) {

    }

    @Override
    public void onProviderDisabled(String s) {

    }

    @Override
    public void onLocationChanged(Location location) {
        if (location != null) {
            Log.i(TAG, "Clearing search result");
            // Follows the map view's enabled state, so a fix that arrives during a search or a
            // save does not enable the compass early.
            compassButton.setEnabled(mapView.isEnabled());
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Passes low-memory notices on to the map controller.
        mapController.onLowMemory();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resumes the map and, if the map is already ready, requests one network fix again to
        // replace the listener that onPause() removed; on first start onMapReady makes this request
        // instead.
        mapController.resumeMap();
        if (mapController.isMapReady()) {
            locationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, this, Looper.getMainLooper());
        }
    }

    /**
     * Being static, it reaches the fragment only through getFragment() and checks the type before
     * using it.
     */
    private static class RequestCallback extends ResponseCallback {

        public RequestCallback(android.support.v4.app.Fragment fragment, String tag) {
            super(fragment, tag);
        }

        @Override
        public void onFailure(Command command, Response response) {
            super.onFailure(command, response);

            // Enables the controls that saveLocation disabled, so the user can try again.
            if (getFragment() instanceof LocationFragment) {
                ((LocationFragment) getFragment()).setControlsEnabled(true);
            }
        }

        @Override
        public void onSuccess(Command command, Response response) {
            super.onSuccess(command, response);

            // Inside LocationActivity the activity finishes with RESULT_OK; otherwise
            // getFragment().getFragmentManager().popBackStack() is called on the hosting fragment.
            if (getActivity() instanceof LocationActivity) {
                getActivity().setResult(Activity.RESULT_OK);
                getActivity().finish();
            } else if (getFragment() != null) {
                getFragment().getFragmentManager().popBackStack();
            }
        }
    }
}
