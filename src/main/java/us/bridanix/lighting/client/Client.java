/*
 * Wraps a native connection to a lighting controller and keeps a local cache of its zones, scenes,
 * scene controllers, system properties and system info. Outgoing commands go either to native code
 * or, in remote mode, are turned into HubController calls. Incoming callbacks are posted to the
 * main looper and parsed through ClientIntent. They are then routed by service name to a lazily
 * built table of ResponseHandlers that update the cache, and re-sent as local broadcasts.
 * Receivers subscribe either to a generic action or to a per-command action that carries the app
 * context id.
 */
package us.bridanix.lighting.client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import junit.framework.Assert;

import org.apache.commons.lang3.text.translate.UnicodeEscaper;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import us.bridanix.lighting.Application;
import us.bridanix.lighting.client.model.DeviceInfo;
import us.bridanix.lighting.client.model.IdentifiedList;
import us.bridanix.lighting.client.model.PropertyList;
import us.bridanix.lighting.client.model.Scene;
import us.bridanix.lighting.client.model.SceneController;
import us.bridanix.lighting.client.model.SystemPropertyKeys;
import us.bridanix.lighting.client.model.Zone;
import us.bridanix.lighting.ui.MainActivity;

public class Client {
    /**
     * These token values and the discovering flag are static, so every Client instance shares them
     * rather than holding them per connection.
     */
    public static String accessToken = null;
    public static String refreshToken = null;
    public static long expiresIn = -1;
    public static long tokenTime = -1;
    public static boolean discovering = false;
    /**
     * Escapes every character above code point 255 as a backslash-u escape before a command is
     * sent. A euro sign leaves as an escape while an e-acute (233) stays literal, and inside JSON
     * strings the escape decodes back to the same character.
     */
    private final static UnicodeEscaper commandEncoder = UnicodeEscaper.above(255);
    /**
     * Bound to the main looper. Each native callback and each public broadcast method posts its
     * work here, so every call to handleResponse in this class, and with it every change to the
     * cached maps, happens on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Cached entities keyed by id, with insertion order kept, so list getters follow the order of
     * the last list response. Re-putting an existing id, as a duplicate ZoneAdded does, replaces
     * the value but keeps its original position.
     */
    private final LinkedHashMap<Integer, Zone> zones = new LinkedHashMap<>();
    private final LinkedHashMap<Integer, Scene> scenes = new LinkedHashMap<>();
    private final LinkedHashMap<Integer, SceneController> sceneControllers = new LinkedHashMap<>();
    /**
     * Maps a response's service name to the handler that updates the cache. It stays empty until
     * the first handleResponse call fills it through registerResponseHandlers.
     */
    private final Map<String, ResponseHandler> responseHandlers = new HashMap<>();
    private final LocalBroadcastManager localBroadcastManager;
    /**
     * Set only by the SystemInfo handler, so it is null until that response arrives. getSystemInfo
     * returns demoSystemInfo instead in remote mode.
     */
    private DeviceInfo systemInfo;
    private ConnectionState connectionState = ConnectionState.Disconnected;
    private long nativeInstance = 0; // pointer to native instance
    private PropertyList systemProperties = new PropertyList();
    /**
     * Last byte of the local address as 0 to 255, or 0 while not in a connected state.
     */
    private int localIpLastOctet = 0;
    public DeviceInfo demoSystemInfo = new DeviceInfo();
    private boolean running = false;

    /**
     * createInstance runs first. If it leaves a zero handle, the connect, send, discover and
     * disconnect wrappers log and return false instead of reaching native code.
     */
    public Client(Context context) {
        this.nativeInstance = createInstance();
        this.localBroadcastManager = LocalBroadcastManager.getInstance(context);
    }

    public ConnectionState getConnectionState() {
        return this.connectionState;
    }

    public Zone getZone(int zoneId) {
        return this.zones.get(zoneId);
    }

    private native long createInstance();

    /**
     * The new state is stored on the main thread before it is broadcast, so a receiver that calls
     * getConnectionState sees the new value. fromOrdinal turns an out-of-range ordinal into
     * Disconnected.
     */
    private void onClientStateChanged(long clientId, int newStateOrdinal, int previousStateOrdinal) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                connectionState = ConnectionState.fromOrdinal(newStateOrdinal);

                Log.i("Client", String.format("onClientStateChanged: %s => %s", ConnectionState.fromOrdinal(previousStateOrdinal).name(), connectionState.name()));
                switch (connectionState) {
                    case Connected:
                    case ConnectedNoData:
                        try {
                            byte[] ip = InetAddress.getByName(getLocalHost()).getAddress();
                            localIpLastOctet = ip[ip.length - 1] & 0xff;
                        } catch (UnknownHostException e) {
                            Log.e("Client", "Could not get remove IP address", e);
                        }
                        break;
                    // Any state other than the two connected ones resets the octet to 0.
                    default:
                        localIpLastOctet = 0;
                        break;
                }

                // The new state goes out as its ordinal after normalisation, while previous is
                // passed through as received. ClientIntent.getPreviousState applies fromOrdinal
                // when it reads that value.
                localBroadcastManager.sendBroadcast(
                        new ClientIntent("ACTION_CLIENT_STATE_CHANGED")
                                .putIntParam("state", connectionState.ordinal())
                                .putIntParam("previous", previousStateOrdinal)
                );
            }
        });
    }

    /**
     * Relays a discovery outcome unchanged as ACTION_DISCOVERY_RESULT with result, host and port
     * extras. It does not touch connectionState or the cache.
     */
    private void onDiscoveryResult(long clientId, final boolean result, final String discoveryHost, final int port) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Log.i("Client", String.format("onDiscoveryResult (%b): host=%s, port=%d", result, discoveryHost, port));
                localBroadcastManager.sendBroadcast(
                        new ClientIntent("ACTION_DISCOVERY_RESULT")
                                .putBooleanParam("result", result)
                                .putStringParam("host", discoveryHost)
                                .putIntParam("port", port)
                );
            }
        });
    }

    /**
     * Delivers a command's reply. The action appends the app context id, so id 12 gives
     * ACTION_RESPONSE-12, matching the filter dispatchCommand registers for that command.
     * handleResponse runs before either broadcast is sent, and local broadcast delivery is queued.
     * So the cache, and any change broadcasts it queues, are in place before receivers see the
     * response.
     */
    private void onResponse(long clientId, int appContextId, final String command, final String response) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                String action = String.format("%s-%d", "ACTION_RESPONSE", appContextId);
                ClientIntent intent = new ClientIntent(action)
                        .putStringParam("command", command)
                        .putStringParam("response", response);
                // getCommand and getResponse parse the extras just set, and a text that is not
                // valid JSON yields null. A null response makes handleResponse log and stop, while
                // a null command is passed on to the handler.
                handleResponse(intent.getCommand(), intent.getResponse());
                localBroadcastManager.sendBroadcast(intent);
                // A copy is sent under the generic action, because delivery is queued and the
                // per-context receivers must still see their own action name.
                localBroadcastManager.sendBroadcast(new ClientIntent("ACTION_RESPONSE").putExtras(intent));
            }
        });
    }

    /**
     * Status updates carry no command, so handleResponse gets null for it, and handlers that read
     * the command must allow for that. Here the broadcast is queued before handleResponse runs,
     * but because delivery is queued, the cache is still updated before any receiver runs.
     */
    private void onStatusUpdate(long clientId, final String statusUpdate) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Updates whose text contains FreeMemory or CurrentTime anywhere go to the verbose
                // log. All others are logged at info level.
                if (statusUpdate.contains("FreeMemory") || statusUpdate.contains("CurrentTime")) {
                    Log.v("Client", String.format("onStatusUpdate: %s", statusUpdate));
                } else {
                    Log.i("Client", String.format("onStatusUpdate: %s", statusUpdate));
                }

                ClientIntent intent = new ClientIntent("ACTION_STATUS_UPDATE")
                        .putStringParam("status_update", statusUpdate);
                localBroadcastManager.sendBroadcast(intent);
                handleResponse(null, intent.getStatusUpdate());
            }
        });
    }

    /**
     * Public entry that feeds a command/response pair through the same steps as onResponse: a
     * cache update through handleResponse, then the per-context and generic ACTION_RESPONSE
     * broadcasts. The work is posted to the main looper, so when called from the main thread it
     * runs only after the caller returns.
     */
    public void broadcastResponse(int appContextId, final String command, final String response) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                String action = String.format("%s-%d", "ACTION_RESPONSE", appContextId);
                ClientIntent intent = new ClientIntent(action)
                        .putStringParam("command", command)
                        .putStringParam("response", response);
                handleResponse(intent.getCommand(), intent.getResponse());
                localBroadcastManager.sendBroadcast(intent);
                localBroadcastManager.sendBroadcast(new ClientIntent("ACTION_RESPONSE").putExtras(intent));
            }
        });
    }

    /**
     * Same steps as onStatusUpdate, except every update is logged at info level, with no verbose
     * filtering.
     */
    public void broadcastStatusUpdate(final String statusUpdate) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Log.i("Client", String.format("onStatusUpdate: %s", statusUpdate));

                ClientIntent intent = new ClientIntent("ACTION_STATUS_UPDATE")
                        .putStringParam("status_update", statusUpdate);
                localBroadcastManager.sendBroadcast(intent);
                handleResponse(null, intent.getStatusUpdate());
            }
        });
    }

    /**
     * Dispatches by the response's service name. The handler table is built on first use, so
     * callers need no setup step. An unknown service is only logged at verbose level and changes
     * nothing.
     */
    private void handleResponse(Command command, Response response) {
        if (response == null) {
            Log.e("Client", "Invalid response from event controller");
            return;
        }

        registerResponseHandlers();
        ResponseHandler handler = responseHandlers.get(response.getService());
        if (handler != null) {
            handler.handle(command, response);
        } else {
            Log.v("Client", "No handler for response to " + response.getService());
        }
    }

    // region Native methods
    private native boolean connect(long clientId, String address, int port, int timeout);

    private native boolean disconnect(long clientId);

    private native boolean sendCommand(long clientId, String command);

    private native boolean discover(long clientId);

    private native String localHost(long clientId);

    private native String remoteHost(long clientId);

    // endregion

    public boolean connectTo(String address, int port, int timeout) {
        if (this.nativeInstance == 0) {
            Log.e("Client", "Instance is not created");
            return false;
        }

        String addressOverride = address;
        // A non-empty local IP override from the config file replaces the caller's address, so the
        // address argument is ignored whenever an override is set.
        if (!us.bridanix.lighting.utils.AppConfiguration.getLocalIpOverride().equals("")) {
            addressOverride = us.bridanix.lighting.utils.AppConfiguration.getLocalIpOverride();
        }
        return connect(this.nativeInstance, addressOverride, port, timeout);
    }

    /**
     * Commands are sent as their JSON text after the escaper has run, so the native layer receives
     * only characters up to 255.
     */
    public boolean sendNativeCommand(Command command) {
        if (this.nativeInstance == 0) {
            Log.e("Client", "Instance is not created");
            return false;
        }

        String jsonString = commandEncoder.translate(command.toString());
        return sendCommand(this.nativeInstance, jsonString);
    }

    /**
     * Routes to sendSamiCommand in remote mode, otherwise to the native layer. The receiver is
     * registered only on success, for ACTION_RESPONSE-<appContextId> (ACTION_RESPONSE-7 for
     * context 7). That is the action onResponse and broadcastResponse use for this command's
     * reply. The registration stays until the caller unregisters the receiver with the local
     * broadcast manager, so it also matches later replies that carry the same context id.
     */
    public boolean dispatchCommand(Command command, BroadcastReceiver receiver) {
        boolean status;

        if (MainActivity.remoteMode) {
            status = sendSamiCommand(command);
        } else {
            status = sendNativeCommand(command);
        }

        // In case we decide to listen for a specific app context id subscribe to it
        if (status && receiver != null) {
            String action = String.format("%s-%d", "ACTION_RESPONSE", command.getAppContextId());
            localBroadcastManager.registerReceiver(receiver, new IntentFilter(action));
        }
        return status;
    }

    public int getLocalIpLastOctet() {
        return localIpLastOctet;
    }

    public Scene getScene(int sceneId) {
        return this.scenes.get(sceneId);
    }

    /**
     * Handles a command without the native layer by reading its JSON and calling HubController.
     * ZID is checked first, then SID, then Service alone, so a command carrying both ZID and SID
     * is handled only as a zone command. Zone commands forward Power and PowerLevel as strings.
     * Scene commands act only on RunScene, passing true. A bare Service handles InstallUpdate, or
     * FirmwareUpdate when Branch is present. Other commands and JSON errors do nothing, and the
     * result is true in every case.
     */
    public boolean sendSamiCommand(Command command) {
        String jsonString = commandEncoder.translate(command.toString());
        Log.d("Client", "sendSamiCommand() called with: command = [" + jsonString + "]");
        try {
            JSONObject json = new JSONObject(jsonString);
            if (json.has("ZID")) {
                String deviceId = json.getString("ZID");
                if (json.has("PropertyList")) {
                    JSONObject propertyList = json.getJSONObject("PropertyList");
                    if (propertyList.has("Power")) {
                        String value = propertyList.getString("Power");
                        HubController.getInstance().handleDeviceProperty(deviceId, value, "Power");
                    }
                    if (propertyList.has("PowerLevel")) {
                        String value = propertyList.getString("PowerLevel");
                        HubController.getInstance().handleDeviceProperty(deviceId, value, "PowerLevel");
                    }
                }
            } else if (json.has("SID")) {
                String sceneId = json.getString("SID");
                if (json.has("Service")) {
                    String service = json.getString("Service");
                    if (service.equals("RunScene")) {
                        HubController.getInstance().handleSceneProperty(sceneId, "true", service);
                    }
                }
            } else if (json.has("Service")) {
                String service = json.getString("Service");
                if (service.equals("InstallUpdate")) {
                    Log.d("Client", "Calling SAMI Update Firmware ");
                    HubController.getInstance().updateFirmware();
                }
                else if (service.equals("FirmwareUpdate") && json.has("Branch")) {
                    String branch = json.getString("Branch");
                    Log.d("Client", "Calling SAMI Update Firmware. Branch: " + branch);
                    HubController.getInstance().downloadFirmware(branch);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return true;
    }

    public SceneController getSceneController(int sceneControllerId) {
        return this.sceneControllers.get(sceneControllerId);
    }

    public boolean discoverDevices() {
        if (nativeInstance == 0) {
            Log.e("Client", "Instance is not created");
            return false;
        }

        return discover(this.nativeInstance);
    }

    public boolean disconnectClient() {
        if (nativeInstance == 0) {
            Log.e("Client", "Instance is not created");
            return false;
        }

        return disconnect(this.nativeInstance);
    }

    /**
     * Returns the native layer's local host text. onClientStateChanged and updateLocalIpLastOctet
     * resolve it to get the last octet.
     */
    public String getLocalHost() {
        return localHost(nativeInstance);
    }

    public String getRemoteHost() {
        return remoteHost(nativeInstance);
    }

    /**
     * In remote mode the demo object is returned, never the cached systemInfo.
     */
    public DeviceInfo getSystemInfo() {
        if (MainActivity.remoteMode) {
            return demoSystemInfo;
        }
        return systemInfo;
    }

    // region Get stored data
    public IdentifiedList<Zone> getZoneList() {
        // Wraps the map values in map order: the order of the last ListZones response, with zones
        // added later appended at the end.
        return new IdentifiedList<>(this.zones.values());
    }

    /**
     * Sorts by display name ignoring case, so kitchen sorts before Porch. Collections.sort is
     * stable, so zones with equal names keep their map order. An empty list is returned without
     * sorting.
     */
    public IdentifiedList<Zone> getSortedZones() {
        IdentifiedList<Zone> zones = getZoneList();

        if (!zones.isEmpty()) {
            Collections.sort(zones, new Comparator<Zone>() {
                @Override
                public int compare(Zone left, Zone right) {
                    return left.getDisplayName().compareToIgnoreCase(right.getDisplayName());
                }
            });
        }
        return zones;
    }

    public IdentifiedList<Scene> getSceneList() {
        return new IdentifiedList<>(this.scenes.values());
    }

    /**
     * Same case-insensitive display-name order as getSortedZones, applied to scenes.
     */
    public IdentifiedList<Scene> getSortedScenes() {
        IdentifiedList<Scene> scenes = getSceneList();

        if (!scenes.isEmpty()) {
            Collections.sort(scenes, new Comparator<Scene>() {
                @Override
                public int compare(Scene left, Scene right) {
                    return left.getDisplayName().compareToIgnoreCase(right.getDisplayName());
                }
            });
        }
        return scenes;
    }

    public IdentifiedList<SceneController> getSceneControllerList() {
        return new IdentifiedList<>(this.sceneControllers.values());
    }

    /**
     * Same case-insensitive display-name order as getSortedZones, applied to scene controllers.
     */
    public IdentifiedList<SceneController> getSortedSceneControllers() {
        IdentifiedList<SceneController> sceneControllers = getSceneControllerList();

        if (!sceneControllers.isEmpty()) {
            Collections.sort(sceneControllers, new Comparator<SceneController>() {
                @Override
                public int compare(SceneController left, SceneController right) {
                    return left.getDisplayName().compareToIgnoreCase(right.getDisplayName());
                }
            });
        }
        return sceneControllers;
    }

    // endregion
    public PropertyList getSystemProperties() {
        return new PropertyList(this.systemProperties);
    }

    /**
     * Does the same last-octet extraction that onClientStateChanged performs on connect, for
     * callers that want it refreshed on demand.
     */
    public void updateLocalIpLastOctet() {
        try {
            byte[] ip = InetAddress.getByName(getLocalHost()).getAddress();
            localIpLastOctet = ip[ip.length - 1] & 0xff;
        } catch (UnknownHostException e) {
            Log.e("Client", "Could not get remove IP address", e);
        }
    }

    // region Broadcast
    private void broadcastZoneChanged(int appContextId, int zoneId, Response response) {
        this.localBroadcastManager.sendBroadcast(
                new ClientIntent("ACTION_ZONES_CHANGED")
                        .putIntParam("ACTION_PARAM_APP_CONTEXT_ID", appContextId)
                        .putStringParam("response", response.toString())
                        .putIntParam("ACTION_PARAM_ZONE_ID", zoneId)
        );
    }

    /**
     * Sends no extras, so receivers read zone id -1 and app context id 0 from the ClientIntent
     * defaults.
     */
    public void broadcastZonesChanged() {
        this.localBroadcastManager.sendBroadcast(new ClientIntent("ACTION_ZONES_CHANGED"));
    }

    /**
     * Scene broadcasts carry only the app context id, with no scene id and no response text.
     */
    private void broadcastScenesChanged(int appContextId) {
        this.localBroadcastManager.sendBroadcast(
                new ClientIntent("ACTION_SCENES_CHANGED").putIntParam("ACTION_PARAM_APP_CONTEXT_ID", appContextId)
        );
    }

    private void broadcastSceneControllersChanged(int appContextId) {
        this.localBroadcastManager.sendBroadcast(
                new ClientIntent("ACTION_SCENE_CONTROLLERS_CHANGED").putIntParam("ACTION_PARAM_APP_CONTEXT_ID", appContextId)
        );
    }

    private void broadcastSystemInfoChanged() {

        this.localBroadcastManager.sendBroadcast(new ClientIntent("ACTION_SYSTEM_INFO_CHANGED"));
    }

    /**
     * Carries the raw response text, which receivers can parse with ClientIntent.getResponse.
     */
    private void broadcastSystemPropertiesChanged(Response response) {

        this.localBroadcastManager.sendBroadcast(
                new ClientIntent("ACTION_SYSTEM_PROPERTIES_CHANGED").putStringParam("response", response.toString())
        );
    }

    // endregion

    // region Handlers
    private void registerResponseHandlers() {
        // Fills the table once, since the isEmpty check makes later calls no-ops. Each alias entry
        // (ZonePropertiesChanged, ScenePropertiesChanged, SceneControllerPropertiesChanged) reuses
        // the handler object put just before it. It must stay after its source entry, or it would
        // map to null and its responses would only be logged as unhandled.
        if (this.responseHandlers.isEmpty()) {
            this.responseHandlers.put(
                    "ListZones",
                    new ResponseHandler() {
                        @Override
                        public void handle(Command command, Response response) {
                            // Replaces the whole zone cache from ZoneList, in list order. The map
                            // is cleared before parsing and again on a JSON error, so a failed
                            // parse leaves it empty rather than half filled. In that case no
                            // change broadcast is sent.
                            zones.clear();
                            try {
                                JSONArray zoneList = response.getJSONArray("ZoneList");
                                for (int i = 0; i < zoneList.length(); i++) {
                                    Zone zone = new Zone(zoneList.getJSONObject(i));
                                    zones.put(zone.getZoneId(), zone);
                                }
                                broadcastZoneChanged(response.getAppContextId(), -1, response);
                            } catch (JSONException e) {
                                zones.clear();
                                Log.e("Client", "Could not handle response " + response, e);
                            }
                        }
                    }
            );

            this.responseHandlers.put(
                    "ReportZoneProperties",
                    new ResponseHandler() {
                        @Override
                        public void handle(Command command, Response response) {
                            try {
                                // Merges the reported properties into a cached zone. A ZID that is
                                // not in the cache is ignored, but the change broadcast still goes
                                // out with that id.
                                int zoneId = response.getInt("ZID");
                                Zone zone = zones.get(zoneId);
                                if (zone != null) {
                                    zone.merge(response);
                                }
                                broadcastZoneChanged(response.getAppContextId(), zoneId, response);
                            } catch (JSONException e) {
                                Log.e("Client", "Could not handle response " + response, e);
                            }
                        }
                    }
            );

            this.responseHandlers.put(
                    "ZonePropertiesChanged",
                    this.responseHandlers.get("ReportZoneProperties")
            );

            this.responseHandlers.put(
                    "ZoneAdded",
                    new ResponseHandler() {
                        @Override
                        public void handle(Command command, Response response) {
                            try {
                                int zoneId = response.getInt("ZID");
                                // Adds a zone built from its id alone. An id already cached is
                                // replaced by this bare zone, which drops everything merged into
                                // the old one while keeping its map position.
                                Zone zone = new Zone(zoneId);
                                zones.put(zone.getZoneId(), zone);
                                broadcastZoneChanged(response.getAppContextId(), zoneId, response);
                            } catch (JSONException e) {
                                Log.e("Client", "Could not handle response " + response, e);
                            }
                        }
                    }
            );

            this.responseHandlers.put(
                    "ZoneDeleted",
                    new ResponseHandler() {
                        @Override
                        public void handle(Command command, Response response) {
                            try {
                                int zoneId = response.getInt("ZID");
                                // Removing an unknown id changes nothing, yet the broadcast is
                                // still sent with zone id -1.
                                zones.remove(zoneId);
                                broadcastZoneChanged(response.getAppContextId(), -1, response);
                            } catch (JSONException e) {
                                Log.e("Client", "Could not handle response " + response, e);
                            }
                        }
                    }
            );

            this.responseHandlers.put(
                    "ListScenes",
                    new ResponseHandler() {
                        @Override
                        public void handle(Command command, Response response) {

                            // Same rebuild rule as ListZones: the scenes are cleared first and
                            // again on a JSON error, and the broadcast goes out only after a full
                            // parse.
                            scenes.clear();

                            try {
                                JSONArray sceneList = response.getJSONArray("SceneList");
                                for (int i = 0; i < sceneList.length(); i++) {
                                    Scene scene = new Scene(sceneList.getJSONObject(i));
                                    scenes.put(scene.getSceneId(), scene);
                                }
                                broadcastScenesChanged(response.getAppContextId());
                            } catch (JSONException e) {
                                scenes.clear();
                                Log.e("Client", "Could not handle response " + response, e);
                            }
                        }
                    }
            );

            this.responseHandlers.put(
                    "ReportSceneProperties",
                    new ResponseHandler() {
                        @Override
                        public void handle(Command command, Response response) {
                            try {
                                // Merges into a cached scene. Unknown SIDs skip the merge, but
                                // ACTION_SCENES_CHANGED is still sent.
                                int sceneId = response.getInt("SID");
                                Scene scene = scenes.get(sceneId);
                                if (scene != null) {
                                    scene.merge(response);
                                }
                                broadcastScenesChanged(response.getAppContextId());
                            } catch (JSONException e) {
                                Log.e("Client", "Could not handle response " + response, e);
                            }
                        }
                    }
            );

            this.responseHandlers.put(
                    "ScenePropertiesChanged",
                    this.responseHandlers.get("ReportSceneProperties")
            );

            this.responseHandlers.put(
                    "SceneCreated",
                    new ResponseHandler() {
                        @Override
                        public void handle(Command command, Response response) {
                            try {
                                int sceneId = response.getInt("SID");
                                // A duplicate SID replaces the cached scene with a bare one made
                                // from the id alone.
                                Scene scene = new Scene(sceneId);
                                scenes.put(scene.getSceneId(), scene);
                                broadcastScenesChanged(response.getAppContextId());
                            } catch (JSONException e) {
                                Log.e("Client", "Could not handle response " + response, e);
                            }
                        }
                    }
            );

            this.responseHandlers.put(
                    "SceneDeleted",
                    new ResponseHandler() {
                        @Override
                        public void handle(Command command, Response response) {
                            try {
                                int sceneId = response.getInt("SID");
                                scenes.remove(sceneId);
                                // Besides dropping the cached scene, the id goes to
                                // Application.removeRunScene, the counterpart of the
                                // promoteRunScene call in the RunScene handler.
                                Application.getInstance().removeRunScene(sceneId);
                                broadcastScenesChanged(response.getAppContextId());
                            } catch (JSONException e) {
                                Log.e("Client", "Could not handle response " + response, e);
                            }
                        }
                    }
            );

            this.responseHandlers.put(
                    "RunScene",
                    new ResponseHandler() {
                        @Override
                        public void handle(Command command, Response response) {
                            // Only successful runs are recorded. The scene id is read from the
                            // originating command, because this response is not read for one; with
                            // a null command (a status update, or command text that did not parse)
                            // nothing is recorded.
                            if (response == null || command == null || !ErrorCodes.isSuccess(response.getStatus())) {
                                return;
                            }

                            try {
                                // SID is read from the command as an int. A missing or non-numeric
                                // SID is logged, and no broadcast is sent.
                                int sceneId = command.getInt("SID");
                                Application.getInstance().promoteRunScene(sceneId);
                                broadcastScenesChanged(response.getAppContextId());
                            } catch (JSONException e) {
                                Log.e("Client", "Failed to parse scene id", e);
                            }
                        }
                    }
            );

            this.responseHandlers.put(
                    "ListSceneControllers",
                    new ResponseHandler() {
                        @Override
                        public void handle(Command command, Response response) {

                            // Same rebuild rule as ListZones and ListScenes, keyed by the id each
                            // SceneController reports through getControllerId.
                            sceneControllers.clear();

                            try {
                                JSONArray sceneControllerList = response.getJSONArray("SceneControllerList");
                                for (int i = 0; i < sceneControllerList.length(); i++) {
                                    SceneController sceneController = new SceneController(sceneControllerList.getJSONObject(i));
                                    sceneControllers.put(sceneController.getControllerId(), sceneController);
                                }
                                broadcastSceneControllersChanged(response.getAppContextId());
                            } catch (JSONException e) {
                                sceneControllers.clear();
                                Log.e("Client", "Could not handle response " + response, e);
                            }
                        }
                    }
            );

            this.responseHandlers.put(
                    "ReportSceneControllerProperties",
                    new ResponseHandler() {
                        @Override
                        public void handle(Command command, Response response) {
                            try {
                                // Looks up by SCID. An unknown id skips the merge but still
                                // broadcasts.
                                int sceneControllerId = response.getInt("SCID");
                                SceneController sceneController = sceneControllers.get(sceneControllerId);
                                if (sceneController != null) {
                                    sceneController.merge(response);
                                }
                                broadcastSceneControllersChanged(response.getAppContextId());
                            } catch (JSONException e) {
                                Log.e("Client", "Could not handle response " + response, e);
                            }
                        }
                    }
            );

            this.responseHandlers.put(
                    "SceneControllerPropertiesChanged",
                    this.responseHandlers.get("ReportSceneControllerProperties")
            );

            this.responseHandlers.put(
                    "SceneControllerAdded",
                    new ResponseHandler() {
                        @Override
                        public void handle(Command command, Response response) {
                            try {
                                int sceneControllerId = response.getInt("SCID");
                                // Creates a controller from SCID alone, and a duplicate id
                                // replaces the cached one.
                                SceneController sceneController = new SceneController(sceneControllerId);
                                sceneControllers.put(sceneController.getControllerId(), sceneController);
                                broadcastSceneControllersChanged(response.getAppContextId());
                            } catch (JSONException e) {
                                Log.e("Client", "Could not handle response " + response, e);
                            }
                        }
                    }
            );

            this.responseHandlers.put(
                    "SceneControllerDeleted",
                    new ResponseHandler() {
                        @Override
                        public void handle(Command command, Response response) {
                            try {
                                int sceneControllerId = response.getInt("SCID");
                                // An unknown id is a no-op here, yet the broadcast is still sent.
                                sceneControllers.remove(sceneControllerId);
                                broadcastSceneControllersChanged(response.getAppContextId());
                            } catch (JSONException e) {
                                Log.e("Client", "Could not handle response " + response, e);
                            }
                        }
                    }
            );

            this.responseHandlers.put(
                    "ReportSystemProperties",
                    new ResponseHandler() {
                        @Override
                        public void handle(Command command, Response response) {
                            try {
                                // A full report: a fresh PropertyList replaces the old reference
                                // before putAll. If the property object is missing, the JSON error
                                // leaves the old list in place and nothing is broadcast.
                                JSONObject properties = response.getJSONObject(SystemPropertyKeys.propertyList.getKey());
                                systemProperties = new PropertyList();
                                systemProperties.putAll(properties);
                                broadcastSystemPropertiesChanged(response);
                                Log.v("Client", "*bw* SERVICE_REPORT_SYSTEM_PROPERTIES: " + properties);
                            } catch (JSONException e) {
                                Log.e("Client", "Could not handle response " + response, e);
                            }
                        }
                    }
            );

            this.responseHandlers.put(
                    "SystemPropertiesChanged",
                    new ResponseHandler() {
                        @Override
                        public void handle(Command command, Response response) {
                            try {
                                JSONObject properties = response.getJSONObject(SystemPropertyKeys.propertyList.getKey());
                                // Unlike the full report, the existing list is not replaced first;
                                // putAll is applied to the list already held.
                                systemProperties.putAll(properties);
                                broadcastSystemPropertiesChanged(response);
                                Log.v("Client", "*bw* SERVICE_SYSTEM_PROPERTIES_CHANGED: " + properties);
                            } catch (JSONException e) {
                                Log.e("Client", "Could not handle response " + response, e);
                            }
                        }
                    }
            );
            this.responseHandlers.put(
                    "SystemInfo",
                    new ResponseHandler() {
                        @Override
                        public void handle(Command command, Response response) {
                            // Replaces systemInfo on every SystemInfo response, then announces
                            // ACTION_SYSTEM_INFO_CHANGED without extras.
                            systemInfo = new DeviceInfo(response);
                            broadcastSystemInfoChanged();
                        }
                    }
            );
        }
    }
    // endregion

    public enum ConnectionState {
        /**
         * Incoming state ordinals are decoded by position: 0 to 4 run Discovering, Disconnected,
         * Connecting, ConnectedNoData, Connected. Reordering the constants therefore changes what
         * each received ordinal means.
         */
        Discovering,
        Disconnected,
        Connecting,
        ConnectedNoData,
        Connected;

        public static ConnectionState fromOrdinal(int ordinal) {
            // Ordinals at or beyond the constant count map to Disconnected: 4 gives Connected,
            // while 5 or 9 give Disconnected.
            return ordinal < values().length ? values()[ordinal] : Disconnected;
        }
    }

    /**
     * Intent subclass that carries client data as extras and parses the JSON extras lazily. The
     * parsed objects live in plain fields that putExtras does not carry, so a copy made that way
     * parses again on first access.
     */
    public static class ClientIntent extends Intent {
        private Command cachedCommand = null;
        private Response cachedResponse = null;
        private Response cachedStatusUpdate = null;

        public ClientIntent() {
            super();
        }

        public ClientIntent(String action) {
            super(action);
        }

        public ClientIntent putIntParam(String name, int value) {
            // super.putExtra returns this same object, so the cast back to ClientIntent holds and
            // calls can be chained.
            return (ClientIntent) super.putExtra(name, value);
        }

        public ClientIntent putStringParam(String name, String value) {
            return (ClientIntent) super.putExtra(name, value);
        }

        public ClientIntent putBooleanParam(String name, boolean value) {
            return (ClientIntent) super.putExtra(name, value);
        }

        public ConnectionState getConnectionState() {
            // A missing state extra gives Disconnected, and a present one is decoded with
            // fromOrdinal.
            ConnectionState result = ConnectionState.Disconnected;
            if (hasExtra("state")) {
                result = ConnectionState.fromOrdinal(getIntExtra("state", ConnectionState.Disconnected.ordinal()));
            }

            return result;
        }

        public ConnectionState getPreviousState() {
            ConnectionState result = ConnectionState.Disconnected;
            if (hasExtra("previous")) {
                result = ConnectionState.fromOrdinal(getIntExtra("previous", ConnectionState.Disconnected.ordinal()));
            }

            return result;
        }

        public int getZoneId() {
            return getIntExtra("ACTION_PARAM_ZONE_ID", -1);
        }

        public int getAppContextId() {
            return getIntExtra("ACTION_PARAM_APP_CONTEXT_ID", 0);
        }

        public Command getCommand() {
            // Parses the command extra once and keeps the result. Only a non-null result is kept,
            // so a missing or unparsable extra returns null and is tried again on the next call.
            if (this.cachedCommand != null) {
                return this.cachedCommand;
            }

            if (hasExtra("command")) {
                try {
                    this.cachedCommand = new Command(new JSONObject(getStringExtra("command")));
                } catch (JSONException e) {
                    Log.e("Client", "Could not get command from intent", e);
                }
            }

            return this.cachedCommand;
        }

        public Response getResponse() {
            // Same caching rule as getCommand, applied to the response extra.
            if (this.cachedResponse != null) {
                return this.cachedResponse;
            }

            if (hasExtra("response")) {
                try {
                    this.cachedResponse = new Response(new JSONObject(getStringExtra("response")));
                } catch (JSONException e) {
                    Log.e("Client", "Could not get response from intent", e);
                }
            }

            return this.cachedResponse;
        }

        public Response getStatusUpdate() {
            // Same caching rule as getCommand, applied to the status_update extra. It is parsed as
            // a Response, so handlers treat status updates like replies.
            if (this.cachedStatusUpdate != null) {
                return this.cachedStatusUpdate;
            }

            if (hasExtra("status_update")) {
                try {
                    this.cachedStatusUpdate = new Response(new JSONObject(getStringExtra("status_update")));
                } catch (JSONException e) {
                    Log.e("Client", "Could not get status update from intent", e);
                }
            }

            return this.cachedStatusUpdate;
        }

        @Override
        public Intent putExtra(String name, int value) {
            return putIntParam(name, value);
        }

        @Override
        public Intent putExtra(String name, String value) {
            return putStringParam(name, value);
        }

        @Override
        public Intent putExtra(String name, boolean value) {
            return putBooleanParam(name, value);
        }
    }

    /**
     * Intent receiver wrapper that verifies that the intent is a ClientIntent
     */
    public static abstract class IntentReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // assertTrue throws an AssertionFailedError for any intent that is not a ClientIntent.
            // Intents sent through the local broadcast manager used here pass, because it hands
            // receivers the object that was sent. A null intent also passes and reaches
            // onClientIntent as null.
            Assert.assertTrue(intent == null || intent instanceof ClientIntent);
            onClientIntent(context, (ClientIntent) intent);
        }

        public abstract void onClientIntent(Context context, ClientIntent intent);
    }
}
