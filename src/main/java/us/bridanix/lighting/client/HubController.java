/*
 * Keeps one shared controller that mirrors a user's cloud-registered lighting devices as numbered
 * zones and scenes for the local client, and relays commands and state between the two.
 * loadUserDevices fetches the device list and sorts it by device type into end devices, scenes and
 * a single hub id, held in parallel lists and index maps. It then opens the firehose socket (and
 * the device channel when useWebSocket is set), pushes zone and scene lists and properties, and
 * asks for a snapshot of current state. Firehose messages become zone power changes, scene running
 * flags or hub system-info updates, while handleDeviceProperty and handleSceneProperty turn client
 * requests into cloud actions over REST or the device channel. setContext must run first, because
 * it registers the error ids and message-type names the other methods look up, and setClient
 * supplies the Client that every broadcast goes through.
 */
package us.bridanix.lighting.client;

import cloud.artik.api.MessagesApi;
import cloud.artik.api.UsersApi;
import cloud.artik.client.ApiCallback;
import cloud.artik.client.ApiClient;
import cloud.artik.client.ApiException;
import cloud.artik.model.Acknowledgement;
import cloud.artik.model.Action;
import cloud.artik.model.ActionArray;
import cloud.artik.model.ActionDetails;
import cloud.artik.model.ActionDetailsArray;
import cloud.artik.model.ActionIn;
import cloud.artik.model.ActionOut;
import cloud.artik.model.Actions;
import cloud.artik.model.Device;
import cloud.artik.model.DeviceArray;
import cloud.artik.model.DevicesEnvelope;
import cloud.artik.model.MessageIDEnvelope;
import cloud.artik.model.MessageOut;
import cloud.artik.model.RegisterMessage;
import cloud.artik.model.SnapshotResponses;
import cloud.artik.model.WebSocketError;
import cloud.artik.websocket.ArtikCloudWebSocketCallback;
import cloud.artik.websocket.ConnectionStatus;
import cloud.artik.websocket.DeviceChannelWebSocket;
import cloud.artik.websocket.FirehoseWebSocket;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import us.bridanix.lighting.R;
import us.bridanix.lighting.client.model.Zone.DeviceType;
import us.bridanix.lighting.error.ErrorManager;
import us.bridanix.lighting.error.UserSession;
import us.bridanix.lighting.ui.MainActivity;

public class HubController {

    private static final String TAG = HubController.class.getSimpleName();
    /**
     * Created eagerly when the class loads; the private constructor leaves getInstance as the only
     * way to reach it, so all callers share the device lists, sockets and timer below.
     */
    private static HubController instance = new HubController();
    /**
     * Static and set through setClient; every zone, scene and system-info broadcast goes through
     * it, so setClient must run before any method that reports to the client.
     */
    private static Client client;
    /**
     * Static; set by setContext and cleared by disconnect. loadUserDevices refuses to start while
     * it is null, and every error display passes it.
     */
    private static Context context = null;
    /**
     * Null until connectDeviceChannel creates it, and set back to null by disconnectDeviceChannel
     * or by the socket's own onClose. sendAction checks it before use.
     */
    private DeviceChannelWebSocket deviceChannelSocket = null;
    /**
     * Null until connectFirehose creates it, and cleared again by disconnectFirehose or the
     * socket's onClose callback.
     */
    private FirehoseWebSocket firehoseSocket = null;
    /**
     * Obtained in setContext; notifySystemInfoChanged sends through it, so system-info messages
     * need setContext to have run first.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * End devices are numbered by their position in endDeviceIds, and that position is the zone id
     * sent to the client. The id maps are keyed by its decimal string and the name map by the
     * Integer, so the third end device added is stored as "2" to id, id to "2" and 2 to its name.
     */
    Map<String, String> endDeviceIdByIndex = new HashMap<>();
    Map<String, String> endDeviceIndexById = new HashMap<>();
    Map<Integer, String> endDeviceNameByIndex = new HashMap<>();
    /**
     * Kept parallel to endDeviceTypes: entry i of each belongs to zone i, and endDeviceTypes holds
     * the device type id used to pick the reported DeviceType.
     */
    ArrayList<String> endDeviceIds = new ArrayList<>();
    ArrayList<String> endDeviceTypes = new ArrayList<>();
    /**
     * Scenes follow the same numbering as end devices, with their own counter starting at 0, so
     * scene 0 and zone 0 can exist side by side.
     */
    Map<String, String> sceneIdByIndex = new HashMap<>();
    Map<String, String> sceneIndexById = new HashMap<>();
    Map<Integer, String> sceneNameByIndex = new HashMap<>();
    ArrayList<String> sceneIds = new ArrayList<>();
    /**
     * Empty until processUserDevices finds a device of the hub type. Empty means no hub:
     * requestMessageSnapshots then reports error 13, and the device channel skips registering a
     * hub.
     */
    String hubId = "";
    /**
     * Incremented before every broadcastResponse, so each outgoing response carries a new number.
     * sendZonePropertiesChanged also increments it even though it does not pass it on.
     */
    int messageId = 0;
    /**
     * True only after loadUserDevices has finished its success path, and false again after
     * disconnect. loadUserDevices returns at once while it is true, and both socket error handlers
     * reconnect only while it stays true.
     */
    boolean connected = false;
    /**
     * Each retry counter is tested with a post-decrement, so from 2 the tests read 2 > 0 and 1 > 0
     * and then 0 > 0 fails: at most two retries per request. Each success path sets its counter
     * back to 2.
     */
    int deviceListRetries = 2;
    int userDevicesRetries = 2;
    int snapshotRetries = 2;
    /**
     * Chooses the transport in sendAction and whether the device channel is opened and registered.
     * While false, actions go over REST and only the firehose socket is used.
     */
    boolean useWebSocket = false;
    /**
     * A non-null timer means an acknowledgement is pending. startActionAckTimer and
     * stopActionAckTimer are the only code that sets it.
     */
    Timer timer;
    TimerTask timerTask;
    /**
     * Built during class initialization, so it posts to the looper of the thread that first loads
     * this class. The ack timeout report is handed to it from the Timer thread.
     */
    final Handler handler = new Handler();
    private ErrorManager errorReporter = ErrorManager.getInstance();


    /**
     * Constant names must match, letter for letter, the property keys the hub sends.
     * registerMessageTypes indexes them by name(), and the snapshot handler looks up every
     * constant as a key.
     */
    private enum MessageType {
        changeDeviceID,
        changeType,
        cloudSetupState,
        firmwareVersion,
        newFirmwareReleaseNotes,
        newFirmwareVersion,
        systemProperties,
        updateFirmwareDownloadInfo,
        updateFirmwareState;
    }
    /**
     * Filled by registerMessageTypes from setContext; until then handleMessage treats every name
     * as a bad key.
     */
    Map<String, MessageType> messageTypesByName = new HashMap<>();

    private HubController()
    {
    }

    public static HubController getInstance()
    {
        return instance;
    }

    /**
     * Appends to the lists without clearing them, so each caller calls clearDeviceLists first.
     * Devices are counted per kind in response order: for [scene A, dimmer B, scene C, hub H], A
     * becomes scene 0, C scene 1, B zone 0, and hubId becomes H. If two devices have the hub type,
     * the later one wins.
     */
    private void processUserDevices(final DeviceArray deviceList) {
        int sceneIndex = 0;
        int endDeviceIndex = 0;
        for (Device device : deviceList.getDevices()) {
            Log.d(TAG, "User Devices: " + device.getId() + ":" + device.getDtid());
            // One device type id marks scenes, four mark end devices and one marks the hub; any
            // other device is logged and skipped.
            if (device.getDtid().equals("dt11badeeea1e64eebaa12ea5da4a659d9")) {
                Log.d(TAG, "Add Scene: Name = " + device.getName());
                sceneIds.add(device.getId());
                sceneIdByIndex.put(String.valueOf(sceneIndex), device.getId());
                sceneIndexById.put(device.getId(), String.valueOf(sceneIndex));
                sceneNameByIndex.put(sceneIndex, device.getName());
                sceneIndex++;
            }
            else if (device.getDtid().equals("dte85597221df44a2982481ec1937ded8e") ||
                     device.getDtid().equals("dtdf2bb0e78b47479fbcb7367496cae2de") ||
                     device.getDtid().equals("dt4c1a45efb65a435aa5524402ce3ab751") ||
                     device.getDtid().equals("dtd50a5be0a0784d15aaf2ac4a5d81315a")){
                // Each list and map gets the same index in one step, which keeps the parallel-list
                // rule that every other method depends on.
                Log.d(TAG, "Add end device: Name = " + device.getName());
                endDeviceIds.add(device.getId());
                endDeviceTypes.add(device.getDtid());
                endDeviceIdByIndex.put(String.valueOf(endDeviceIndex), device.getId());
                endDeviceIndexById.put(device.getId(), String.valueOf(endDeviceIndex));
                endDeviceNameByIndex.put(endDeviceIndex, device.getName());
                endDeviceIndex++;
            }
            else if (device.getDtid().equals("dt65f25a11090349de9dc95c408b7a6b36")) {
                hubId = device.getId();
            }
            else {
                Log.d(TAG, "Unrecognized device " + device.getName());
            }
        }
    }

    /**
     * Builds a registration that carries the bearer token, the device id and a cid of "register" +
     * type + "_" + index; for example, type "Scene" and index 2 give cid "registerScene_2". Any
     * exception from registerChannel, including the one thrown when deviceChannelSocket is null,
     * is logged and shown as error 7.
     */
    private void registerDevice(String sdid, String type, int index)
    {
            Log.d(TAG, "Registering " + type + sdid);
            RegisterMessage deviceReq = new RegisterMessage();
            deviceReq.setAuthorization("bearer " + Client.accessToken);
            deviceReq.setCid("register" + type + "_" + index);
            deviceReq.setSdid(sdid);
            try {
                Log.d(TAG, "DeviceChannelWebSocket::onOpen: registering " + sdid);
                deviceChannelSocket.registerChannel(deviceReq);
            }
            catch(Exception e) {
                Log.d(TAG, "Device Channel Registration Exception " + e.getMessage());
                e.printStackTrace();
                errorReporter.showRegisteredError("Artik", 7, context);
            }
    }

    /**
     * Routes one hub property by name. changeType starts checkDeviceList, and each firmware,
     * update or setup case stores the value in the client's system info and then broadcasts a
     * system-info change. Names not in messageTypesByName are logged as bad keys.
     */
    private void handleMessage(String name, String value)
    {
        // Unknown names are dropped here, before the switch, so the switch only ever sees
        // registered constants.
        if (messageTypesByName.containsKey(name) == false)
        {
            Log.d(TAG, "Bad Key: " + name + " - Message Received = " + value);
        }
        else
        {
            switch(messageTypesByName.get(name))
            {
                // A change of device type means the device list may have changed, so the full list
                // is fetched again and compared.
                case changeType:
                    Log.d(TAG, "Device Change Message Received....call checkDeviceList ");
                    checkDeviceList();
                    break;
                case firmwareVersion:
                    client.getSystemInfo().setFirmwareVersion(value);
                    notifySystemInfoChanged();
                    Log.d(TAG, "Firmware Version Message Received = " + value);
                    break;
                case newFirmwareVersion:
                    client.getSystemInfo().getUpdateState().setUpdateVersion(value);
                    notifySystemInfoChanged();
                    Log.d(TAG, "New Firmware Version Message Received = " + value);
                    break;
                case updateFirmwareState:
                    client.getSystemInfo().getUpdateState().setStatus(value);
                    notifySystemInfoChanged();
                    Log.d(TAG, "Update Firmware State Message Received = " + value);
                    break;
                // The value is parsed as a float and cast, which truncates toward zero: "42.7" is
                // stored as 42.
                case updateFirmwareDownloadInfo:
                    client.getSystemInfo().getUpdateState().setDownloadProgress((int)Float.parseFloat(value));
                    notifySystemInfoChanged();
                    Log.d(TAG, "updateFirmwareDownloadInfo Message Received = " +  value);
                    break;
                case newFirmwareReleaseNotes:
                    client.getSystemInfo().getUpdateState().setReleaseNotes(value);
                    notifySystemInfoChanged();
                    Log.d(TAG, "newFirmwareReleaseNotes Message Received = " +  value);
                    break;
                // Store first, then notify, as in every case above, so listeners read the new
                // value when the broadcast arrives.
                case cloudSetupState:
                    client.getSystemInfo().setSetupState(value);
                    notifySystemInfoChanged();
                    Log.d(TAG, "Cloud Setup Complete Message Received = " + value);
                    break;
                // changeDeviceID and systemProperties have no case, so they land here and are only
                // logged.
                default:
                    Log.d(TAG, "Not Processed: " + name + " Message Received = " + value);
            }
        }
    }

    /**
     * Maps local error ids 1 to 13 to their numeric codes and string resources. For example, id 7
     * (registration failure) becomes code 1206. Every showRegisteredError call in this class uses
     * one of these ids, so they must be registered first; setContext does this.
     */
    private void registerErrorMessages()
    {
        // Arguments are the group key, the local id, the numeric code, the error-type string, the
        // message string and a flag. Ids 4 and 5, and 9 and 10, share a message and differ only in
        // type: the create-socket handlers show 5 or 10 for a URISyntaxException and 4 or 9 for an
        // IOException.
        errorReporter.registerErrorResource("Artik", 1, 1200, R.string.ra_error_type_service_not_available, R.string.ra_error_getting_device_list, false, context);
        errorReporter.registerErrorResource("Artik", 2, 1201, R.string.ra_error_type_service_not_available, R.string.ra_error_getting_device_status, false, context);
        errorReporter.registerErrorResource("Artik", 3, 1202, R.string.ra_error_type_service_not_available, R.string.ra_error_firehose, false, context);
        errorReporter.registerErrorResource("Artik", 4, 1203, R.string.ra_error_type_service_not_available, R.string.ra_error_creating_firehose_websocket, false, context);
        errorReporter.registerErrorResource("Artik", 5, 1204, R.string.ra_error_type_syntax_error, R.string.ra_error_creating_firehose_websocket, false, context);
        errorReporter.registerErrorResource("Artik", 6, 1205, R.string.ra_error_type_service_not_available, R.string.ra_error_connecting_firehose_websocket, false, context);
        errorReporter.registerErrorResource("Artik", 7, 1206, R.string.ra_error_type_service_not_available, R.string.ra_error_registering_device, false, context);
        errorReporter.registerErrorResource("Artik", 8, 1207, R.string.ra_error_type_service_not_available, R.string.ra_error_device_channel, false, context);
        errorReporter.registerErrorResource("Artik", 9, 1208, R.string.ra_error_type_service_not_available, R.string.ra_error_creating_device_channel_websocket, false, context);
        errorReporter.registerErrorResource("Artik", 10, 1209, R.string.ra_error_type_syntax_error, R.string.ra_error_creating_device_channel_websocket, false, context);
        errorReporter.registerErrorResource("Artik", 11, 1210, R.string.ra_error_type_service_not_available, R.string.ra_error_connecting_device_channel_websocket, false, context);
        errorReporter.registerErrorResource("Artik", 12, 1211, R.string.ra_error_type_service_not_available, R.string.ra_error_sending_action, false, context);
        errorReporter.registerErrorResource("Artik", 13, 1212, R.string.ra_error_remote_setup_not_complete, R.string.ra_error_connect_locally, false, context);
    }

    /**
     * Asks for the latest stored message of every end device and of the hub in one asynchronous
     * call. The success handler reads the response by position: entry i belongs to zone i, and the
     * entry right after the last end device belongs to the hub.
     */
    private void requestMessageSnapshots()
    {
        // No hub means there is nothing to read system info from, so no request is made and error
        // 13 is shown.
        if (hubId.equals("")) {
            Log.d(TAG, "Hub Device not found. Remote Setup is not complete");
            errorReporter.showRegisteredError("Artik", 13, context);
        }
        else {
            ApiClient apiClientConfig = new ApiClient();
            apiClientConfig.setAccessToken(Client.accessToken);
            apiClientConfig.setDebugging(false);
            MessagesApi messagesApi = new MessagesApi(apiClientConfig);
            // Joins the ids with commas and puts the hub id last: end devices [a, b] and hub h
            // give "a,b,h", and no end devices give just "h". The hub's place at the end is what
            // the success handler relies on.
            int i = 0;
            String deviceIdList = "";
            while (i < endDeviceIds.size()) {
                if (i > 0) {
                    deviceIdList += ",";
                }
                deviceIdList += endDeviceIds.get(i);
                i++;
            }
            if (i > 0) {
                deviceIdList += ",";
            }
            deviceIdList += hubId;

            try {
                messagesApi.getMessageSnapshotsAsync(deviceIdList, false, new ApiCallback<SnapshotResponses>() {
                    @Override
                    public void onFailure(ApiException e, int statusCode, Map<String, List<String>> responseHeaders) {
                        Log.d(TAG, "getMessageSnapshots Failed. Status Code: " + statusCode +
                                " Error Code: " + e.getCode() + " " + e.getMessage());

                        int errorType = errorReporter.classifyErrorCode(e.getCode(), context);
                        if (errorType == 6) {
                            errorReporter.showRegisteredError("Artik", 2, context);
                        }
                        else if (errorType == 2) {
                            if (snapshotRetries-- > 0) {
                                Log.d(TAG, "retrying getMessageSnapshots  ");
                                requestMessageSnapshots();
                            }
                        }
                    }

                    @Override
                    public void onSuccess(SnapshotResponses result, int statusCode, Map<String, List<String>> responseHeaders) {
                        Log.d(TAG, "getMessageSnapshots Succeeded ");
                        snapshotRetries = 2;
                        int i;
                        for (i = 0; i < endDeviceIds.size(); i++) {
                            Map<String, Object> deviceState;
                            Map<String, Object> values;
                            String power = "false";
                            String powerLevel = "100";

                            // Reads by position, so entry i of the response is taken to be the
                            // device at endDeviceIds index i, matching the order in which the id
                            // list was built.
                            deviceState = result.getData().get(i).getData();
                            // Each stored property is itself a map whose "value" entry holds the
                            // reading; String.valueOf turns a Boolean true into "true" and a
                            // number 40 into "40".
                            values = (Map<String, Object>) deviceState.get("state");
                            if (values != null) {
                                power = String.valueOf(values.get("value"));
                                Log.d(TAG, "Device " + i + " state value: " + values.get("value"));
                            }
                            else {
                                Log.d(TAG, "Device " + i + " state not found ");
                            }
                            // Three of the four end-device types read a level and map to Dimmer,
                            // Shade or ShadeGroup. The remaining end-device type is reported as
                            // Switch and keeps the level default of "100".
                            String deviceType = DeviceType.Dimmer.toString();
                            if (Objects.equals(endDeviceTypes.get(i), "dte85597221df44a2982481ec1937ded8e") ||
                                    Objects.equals(endDeviceTypes.get(i), "dt4c1a45efb65a435aa5524402ce3ab751") ||
                                    Objects.equals(endDeviceTypes.get(i), "dtd50a5be0a0784d15aaf2ac4a5d81315a")) {
                                if (Objects.equals(endDeviceTypes.get(i), "dte85597221df44a2982481ec1937ded8e")) {
                                    deviceType = DeviceType.Dimmer.toString();
                                } else if (Objects.equals(endDeviceTypes.get(i), "dt4c1a45efb65a435aa5524402ce3ab751")) {
                                    deviceType = DeviceType.Shade.toString();
                                } else {
                                    deviceType = DeviceType.ShadeGroup.toString();
                                }
                                values = (Map<String, Object>) deviceState.get("level");
                                if (values != null) {
                                    powerLevel = String.valueOf(values.get("value"));
                                    Log.d(TAG, "Device " + i + " level value: " + values.get("value"));
                                } else {
                                    Log.d(TAG, "Device " + i + " level not found ");
                                }
                            } else {
                                deviceType = DeviceType.Switch.toString();
                            }

                            // Reports name, type and both state values at once, so after a
                            // snapshot the client has a full zone description, not just the name
                            // from sendDeviceProperties.
                            reportZoneProperties(String.valueOf(i), endDeviceNameByIndex.get(i), deviceType, power, powerLevel);
                        }

                        // The hub's snapshot follows those of the end devices
                        for (MessageType name: MessageType.values()) {
                            // When this loop runs, i equals endDeviceIds.size() from the first
                            // loop, so every lookup here reads the hub's entry.
                            Map<String, Object> data = result.getData().get(i).getData();
                            Map<String, Object> value = (Map<String, Object>) data.get(name.name());
                            if (value != null) {
                                // changeType is skipped so that reading a snapshot never calls
                                // checkDeviceList; all other hub values found go through the same
                                // handleMessage path as live firehose messages.
                                if (!name.name().equals("changeType")) {
                                    handleMessage(name.name(), String.valueOf(value.get("value")));
                                }
                            }
                            else {
                                Log.d(TAG, "Hub " + name.name() + " Not Found");
                            }
                        }
                    }

                    @Override
                    public void onUploadProgress(long bytesWritten, long contentLength, boolean done) {
                    }

                    @Override
                    public void onDownloadProgress(long bytesRead, long contentLength, boolean done) {
                    }
                });
            } catch (ApiException e) {
                // A synchronous failure gets the same classification and retry handling as the
                // asynchronous onFailure.
                e.printStackTrace();
                Log.d(TAG, "ApiException. Error: " + e.getCode());

                int errorType = errorReporter.classifyErrorCode(e.getCode(), context);
                if (errorType == 6) {
                    errorReporter.showRegisteredError("Artik", 2, context);
                }
                else if (errorType == 2) {
                    if (snapshotRetries-- > 0) {
                        Log.d(TAG, "Retrying GetMessageSnapshots ");
                        requestMessageSnapshots();
                    }
                }
            }
        }
    }
    /**
     * Empties every end-device and scene collection and resets hubId to "", so the next
     * processUserDevices call numbers devices from 0 again.
     */
    private void clearDeviceLists()
    {
        endDeviceIds.clear();
        endDeviceTypes.clear();
        endDeviceIdByIndex.clear();
        endDeviceIndexById.clear();
        endDeviceNameByIndex.clear();
        sceneIds.clear();
        sceneIdByIndex.clear();
        sceneIndexById.clear();
        sceneNameByIndex.clear();
        hubId = "";
    }

    /**
     * Sends only names and device types, zone by zone and then scene by scene. Power and level
     * reach the client later, from the snapshot or the firehose.
     */
    private void sendDeviceProperties()
    {
        int i;
        for(i=0; i<endDeviceIds.size(); i++) {
            if (Objects.equals(endDeviceTypes.get(i), "dte85597221df44a2982481ec1937ded8e")) {
                Log.d(TAG, "Send Dimmer properties " + endDeviceNameByIndex.get(i));
                reportZoneName(String.valueOf(i), endDeviceNameByIndex.get(i),
                        DeviceType.Dimmer.toString());
            } else if (Objects.equals(endDeviceTypes.get(i), "dtdf2bb0e78b47479fbcb7367496cae2de")) {
                Log.d(TAG, "Send Switch properties " + endDeviceNameByIndex.get(i));
                reportZoneName(String.valueOf(i), endDeviceNameByIndex.get(i),
                        DeviceType.Switch.toString());
            } else if (Objects.equals(endDeviceTypes.get(i), "dt4c1a45efb65a435aa5524402ce3ab751")) {
                Log.d(TAG, "Send Shade properties " + endDeviceNameByIndex.get(i));
                reportZoneName(String.valueOf(i), endDeviceNameByIndex.get(i),
                        DeviceType.Shade.toString());
            } else if (Objects.equals(endDeviceTypes.get(i), "dtd50a5be0a0784d15aaf2ac4a5d81315a")) {
                Log.d(TAG, "Send ShadeGroup properties " + endDeviceNameByIndex.get(i));
                reportZoneName(String.valueOf(i), endDeviceNameByIndex.get(i),
                        DeviceType.ShadeGroup.toString());
            } else {
                Log.d(TAG, "Unrecognized device type" + endDeviceTypes.get(i));
            }
        }
        for(i=0; i<sceneIds.size(); i++) {
            reportSceneProperties(String.valueOf(i), sceneNameByIndex.get(i));
        }
    }

    /**
     * Maps each enum name() to its constant. Calling it again from a later setContext just
     * overwrites the same keys.
     */
    private void registerMessageTypes()
    {
        for (MessageType name: MessageType.values())
        {
            messageTypesByName.put(name.name(), name);
        }
    }

    /**
     * Opens a live feed of all messages for the current user's devices, authorized with the access
     * token. Each callback below runs on the socket's own thread, not the thread that created the
     * socket.
     */
    private void createFirehoseSocket() {
        try {
            firehoseSocket = new FirehoseWebSocket(Client.accessToken, null, null, null, UserSession.getInstance().getUserId(), new ArtikCloudWebSocketCallback() {
                @Override
                public void onOpen(int code, String reason) {
                    // Only logs. Device subscriptions need no registration on this socket.
                    Log.d(TAG, "connectLiveWebsocket: onOpen()");
                }

                @Override
                public void onMessage(MessageOut message) {

                    Log.d(TAG, "*bw* SAMISession onMessage Instance: " + ((Thread.currentThread() == Looper.getMainLooper().getThread()) ? "UI" : "non-UI") + ", " + this);
                    Log.v(TAG, "connectLiveWebsocket: onMessage(" + message.toString() + ")");
                    Log.v(TAG, "connectLiveWebsocket: onMessage Data (" + message.getData().toString() + ")");
                    Log.v(TAG, "Action ACK Timer stopped");
                    stopActionAckTimer();
                    MainActivity.getInstance().reportRemoteHubError(false);

                    String data = "";
                    String power = "";
                    // If the message has no "state" pair, Power is sent as an empty string, while
                    // PowerLevel falls back to "100".
                    String powerLevel = "100";
                    String deviceId = message.getSdid();
                    // The end-device map is tried first; a null here means the sender is a scene,
                    // the hub or unknown.
                    String index = endDeviceIndexById.get(deviceId);
                    String[] keyValuePairs;

                    // The payload's toString is flattened by dropping braces and splitting on
                    // commas and '='. For example, "{state=true, level=40}" gives pairs
                    // "state=true" and " level=40". Hub values keep their commas and '=', because
                    // the hub's pairs are split only at a comma that starts the next "key=".
                    // Nested maps are not kept intact.
                    data = message.getData().toString();
                    data = data.replace("{", "");
                    data = data.replace("}", "");
                    if (index == null) {
                        index = sceneIndexById.get(deviceId);
                        if (index != null) {
                            // Only the first "running=" pair is used, and the value is whatever
                            // follows its first '=', trimmed. "running=true, x=1" gives "true"; if
                            // no such pair exists, runningValue stays null and is sent as the text
                            // null.
                            keyValuePairs = data.split(",");
                            String runningValue = null;
                            for (int i = 0; i < keyValuePairs.length; i++) {
                                if (keyValuePairs[i].contains("running=")) {
                                    runningValue = keyValuePairs[i].substring(keyValuePairs[i].indexOf("=") + 1);
                                    runningValue = runningValue.trim();
                                    break;
                                }
                            }
                            sendSceneRunning(index, runningValue);
                        } else if (Objects.equals(deviceId, hubId)) {
                            // Each piece is split once at its first '=', so everything after that
                            // '=' stays in the value; whitespace is removed only from the key. "
                            // firmwareVersion=1.2" gives key "firmwareVersion" and value "1.2".
                            keyValuePairs = data.split(",(?=\\s*\\w+=)");
                            for (int i = 0; i < keyValuePairs.length; i++) {
                                String[] split = keyValuePairs[i].split("=", 2);
                                split[0] = split[0].replaceAll("\\s", "");

                                handleMessage(split[0], split[1]);
                            }
                        } else {
                            Log.d(TAG, "Unknown device type for id " + deviceId);
                        }
                    } else {
                        // Each key and value has all whitespace removed: " level=40" gives name
                        // "level" and powerLevel "40". Pairs other than state and level are
                        // ignored.
                        keyValuePairs = data.split(",");
                        for (int i = 0; i < keyValuePairs.length; i++) {
                            String[] split = keyValuePairs[i].split("=");
                            String name = split[0];
                            if (name.replaceAll("\\s", "").equals("state")) {
                                power = split[1].replaceAll("\\s", "");
                            } else if (name.replaceAll("\\s", "").equals("level")) {
                                powerLevel = split[1].replaceAll("\\s", "");
                            }
                        }
                        sendZonePropertiesChanged(index, power, powerLevel);
                    }

                }
                @Override
                public void onAction(ActionOut action)
                {

                }

                @Override
                public void onAck(Acknowledgement event)
                {

                }

                @Override
                public void onError(WebSocketError error) {
                    Log.d(TAG, "Firehose WebSocket Error: " + error.getCode());

                    if(error.getCode() == -1) {
                        if( connected) {
                            // Called with false before the socket is torn down, and only on this
                            // -1 path.
                            MainActivity.getInstance().startFirehoseErrorWatch(false);
                            Log.d(TAG, "Error on Firehose...disconnecting ");
                            disconnectFirehose();
                               // Blocks the callback thread for a second. If disconnect() runs in
                               // that window, it sets connected to false and the check below stops
                               // the reconnect.
                               SystemClock.sleep(1000);
                            if (connected) {
                                Log.d(TAG, "Error on Firehose...reconnecting ");
                                // connectFirehose builds a new socket, because disconnectFirehose
                                // has just dropped the old one.
                                connectFirehose();
                            }
                            else {
                                Log.d(TAG, "Error on Firehose...abort reconnecting ");
                            }
                        }
                    }
                    else if (error.getCode() != 4001) {
                        errorReporter.showRegisteredError("Artik", 3, context);
                    }
                }


                @Override
                public void onClose(int i, String s, boolean remote) {
                    // Clearing the field here means a socket that the server closed is not reused;
                    // the next connectFirehose builds a new one.
                    firehoseSocket = null;
                }

                @Override
                public void onPing(long pingPongInterval) {
                    Log.d(TAG, "Firehose WebSocket Ping: " + pingPongInterval);
                }
            });

        } catch (URISyntaxException e) {
            Log.d(TAG, "URI Syntax Exception in createLiveWebsocket: " + e.getMessage());
            e.printStackTrace();
            errorReporter.showRegisteredError("Artik", 5, context);
        } catch (IOException e) {
            Log.d(TAG, "URI Syntax Exception in createLiveWebsocket: " + e.getMessage());
            e.printStackTrace();
            errorReporter.showRegisteredError("Artik", 4, context);
        }

    }

    private void createDeviceChannelSocket() {
        try {
            // Opens the channel used to send actions and register devices. Its callbacks run on
            // the socket's own thread.
            deviceChannelSocket = new DeviceChannelWebSocket(true, new ArtikCloudWebSocketCallback() {
                @Override
                public void onOpen(int code, String reason) {
                    for(int i=0; i<endDeviceIds.size(); i++) {
                        registerDevice(endDeviceIds.get(i), "End Device", i);
                    }
                    for(int i=0; i<sceneIds.size(); i++) {
                        registerDevice(sceneIds.get(i), "Scene", i);
                    }
                    if (!hubId.equals("")) {
                        // The hub always uses index 1, so its cid is "registerHub_1".
                        registerDevice(hubId, "Hub", 1);
                    }
                }

                @Override
                public void onMessage(MessageOut message) {

                    Log.v(TAG, "DeviceChannelWebSocket::onMessage(" + message.toString());
                }

                @Override
                public void onAction(ActionOut action)
                {
                    Log.v(TAG, "*bw* DeviceChannelWebSocket::onAction -" + action);
                }

                @Override
                public void onAck(Acknowledgement event)
                {

                }

                @Override
                public void onError(WebSocketError error) {
                    Log.d(TAG, "Device Channel WebSocket Error: " + error.getCode());

                    if(error.getCode() == -1) {
                        // The device channel handler waits before checking connected and checks
                        // it again after the second pause, as the firehose handler does after its
                        // pause.
                        SystemClock.sleep(1000);
                        if( connected) {
                            Log.d(TAG, "Error on Device Channel...disconnecting ");
                            disconnectDeviceChannel();
                            SystemClock.sleep(1000);
                            if (connected) {
                                Log.d(TAG, "Error on Device Channel...reconnecting ");
                                connectDeviceChannel();
                            }
                        }
                    }
                    else if (error.getCode() != 4001) {
                        // Any error code other than -1 and 4001 shows error 8 and leaves the
                        // socket as it is.
                        errorReporter.showRegisteredError("Artik", 8, context);
                    }

                }


                @Override
                public void onClose(int i, String s, boolean remote) {
                    Log.d(TAG, "*bw* Device Channel WebSocket Closed: " + s);
                    deviceChannelSocket = null;
                }

                @Override
                public void onPing(long pingPongInterval) {
                    Log.d(TAG, "Device Channel WebSocket Ping: " + pingPongInterval);
                }
            });
        } catch (URISyntaxException e) {
            // A bad URI shows error 10 and an I/O failure shows error 9; in both cases
            // deviceChannelSocket is left unchanged, and if it is null nothing is connected.
            Log.d(TAG, "URI Syntax Exception in createWSWebSockets: " + e.getMessage());
            e.printStackTrace();
            errorReporter.showRegisteredError("Artik", 10, context);
        }
        catch (IOException e) {
            Log.d(TAG, "IO Exception in createWSWebSockets: " + e.getMessage());
            e.printStackTrace();
            errorReporter.showRegisteredError("Artik", 9, context);
        }
    }

    /**
     * Sends an intent with action "ACTION_SYSTEM_INFO_CHANGED" over the local broadcast manager;
     * receivers then read the updated values from the client's system info.
     */
    private void notifySystemInfoChanged() {
        broadcastManager.sendBroadcast(new Client.ClientIntent("ACTION_SYSTEM_INFO_CHANGED"));
    }

    /**
     * Writes the static context through this, then registers error ids and message names that
     * depend on it. It must run before loadUserDevices, and again after disconnect, because
     * disconnect clears the context and loadUserDevices refuses to start without one.
     */
    public void setContext(Context context)
    {
        Log.d(TAG, "setContext: " + context);
        this.context = context;
        broadcastManager = LocalBroadcastManager.getInstance(context);
        registerErrorMessages();
        registerMessageTypes();
    }

    /**
     * Header and response are the same text, with the zone id as a bare number: zoneId "3" gives
     * {"ID":6,"Service":"ZoneAdded","ZID":3}.
     */
    public void addZone(String zoneId)
    {
        messageId++;
        String header = "{\"ID\":6,\"Service\":\"ZoneAdded\",\"ZID\":" + zoneId + "}";
        String response = "{\"ID\":6,\"Service\":\"ZoneAdded\",\"ZID\":" + zoneId + "}";
        Log.d(TAG, "Add Zone : " + response);
        client.broadcastResponse(messageId, header, response);

    }

    /**
     * Uses single quotes and goes out as a status update, and messageId is not changed. Index "1"
     * and running "true" give 'Running':'true' and 'SID':'1'.
     */
    public void sendSceneRunning(String index, String running)
    {
        String scenePropertiesChangedMsg = "{'ID':0, 'PropertyList':{'Running':'" +
                running + "'}, 'SID':'" + index + "','Service':'ScenePropertiesChanged','Status':'Success'}";
        client.broadcastStatusUpdate(scenePropertiesChangedMsg);
    }

    /**
     * Both values are sent as quoted strings: power "true", level "40" and index "2" give
     * "Power":"true","PowerLevel":"40" and "ZID":"2".
     */
    public void sendZonePropertiesChanged(String index, String power, String powerLevel)
    {
        messageId++;
        String zonePropertiesChangedMsg = "{\"ID\":0,\"PropertyList\":{\"Power\":" +
                "\"" + power + "\",\"PowerLevel\":\"" + powerLevel + "\"}," +
                "\"Service\":\"ZonePropertiesChanged\",\"Status\":\"Success\"," +
                "\"ZID\":\"" + index + "\"}";
        client.broadcastStatusUpdate(zonePropertiesChangedMsg);

    }

    /**
     * Power and PowerLevel are put in unquoted, so power "true" and level "40" appear as
     * "Power":true,"PowerLevel":40. The ZID is a bare number in the header but a quoted string in
     * the response, which ends with a newline.
     */
    public void reportZoneProperties(String index, String name, String type, String power, String powerLevel)
    {
        messageId++;
        String header = "{\"ID\":6,\"Service\":\"ReportZoneProperties\",\"ZID\":" + index + "}";
        String response =
                "{\"ID\":6,\"PropertyList\":{\"DeviceType\":\"" + type + "\"" +
                        ",\"Name\":\"" + name + "\"" +
                        ",\"Power\":" + power +
                        ",\"PowerLevel\":" + powerLevel +
                        "},\"Service\":\"ReportZoneProperties\",\"Status\":\"Success\"" +
                        ",\"ZID\":\"" + index + "\"}\n";
        Log.d(TAG, "Send Zone Properties: " + response);
        client.broadcastResponse(messageId, header, response);
    }

    /**
     * Two transports share one parameter scheme: "execute" carries a Boolean state, "setLevel" a
     * Double level and "downloadFirmware" a branch string. Every other command, such as setOn,
     * setOff or updateFirmware, goes with no parameters, so value may be null for them.
     */
    public void sendAction(String deviceSid, String commandName, String value, boolean startAckTimer)
    {
        if (useWebSocket) {
            ActionIn action = new ActionIn();
            ActionDetailsArray actionPayload = new ActionDetailsArray();
            ActionDetails command = new ActionDetails();
            ArrayList<ActionDetails> commandList = new ArrayList<ActionDetails>();
            Map<String,Object> paramValues = new HashMap<String,Object>();
            if (commandName.equals("execute")) {
                // Boolean.valueOf gives true only for "true" in any letter case; any other text,
                // null included, gives false.
                paramValues.put("state", Boolean.valueOf(value));
            }
            else if (commandName.equals("setLevel")) {
                // The level text is parsed as a Double, so "40" is sent as 40.0.
                paramValues.put("level", Double.valueOf(value));
            }
            else if (commandName.equals("downloadFirmware")) {
                paramValues.put("branch", value);
            }

            command.setName(commandName);
            command.setParameters(paramValues);
            commandList.add(command);
            actionPayload.setActions(commandList);
            action.setData(actionPayload);
            // The command name is used as the cid. On this path no ack timer is started, whatever
            // startAckTimer says.
            action.setCid(commandName);
            action.setDdid(deviceSid);
            action.setTs(System.currentTimeMillis());
            // With no open channel the action is silently dropped, and send errors are only
            // logged.
            if (null != deviceChannelSocket) {


                try {
                    deviceChannelSocket.sendAction(action);
                    Log.v(TAG, "DeviceChannelWebSocket sendAction:" + action.toString() + "\n*bw* Status: " + deviceChannelSocket.getConnectionStatus());

                } catch (Exception ex) {
                    Log.d(TAG, "Exception in sendParamAction: " + ex.getMessage());
                }
            }
        }
        else {
            final Action command = new Action();
            command.setName(commandName);
            Map<String,Object> paramValues = new HashMap<String,Object>();
            if (commandName.equals("execute")) {
                // For REST, parameters must go into the command's own map from command.getParameters(). The
                // local HashMap created just before this is discarded in these branches.
                paramValues = command.getParameters();
                paramValues.put("state", Boolean.valueOf(value));

            } else if (commandName.equals("setLevel")) {
                paramValues = command.getParameters();
                paramValues.put("level", Double.valueOf(value));
            }
            else if (commandName.equals("downloadFirmware")) {
                paramValues = command.getParameters();
                paramValues.put("branch", value);
            }
            ActionArray commandList = new ActionArray();
            commandList.getActions().add(command);
            final Actions sendAction = new Actions();
            sendAction.setDdid(deviceSid);
            // REST actions name the hub as the sender and deviceSid as the target, so the hub id
            // must be known before commands are sent this way.
            sendAction.setSdid(hubId);
            sendAction.setTs(System.currentTimeMillis());
            sendAction.setData(commandList);
            ApiClient apiClientConfig = new ApiClient();
            apiClientConfig.setAccessToken(Client.accessToken);
            apiClientConfig.setDebugging(false);
            MessagesApi messagesApi = new MessagesApi(apiClientConfig);
            try {
                Log.v(TAG, "sendAction:" + sendAction.toString());
                // The timer starts before the asynchronous send, so the ten-second window covers
                // the whole round trip. A failed send stops it, but a successful send does not:
                // only a firehose message or the timeout ends it.
                if (startAckTimer) {
                    startActionAckTimer();
                }
                messagesApi.sendActionsAsync(sendAction, new ApiCallback<MessageIDEnvelope>() {
                    @Override
                    public void onFailure(ApiException e, int statusCode, Map<String, List<String>> responseHeaders) {
                        Log.d(TAG, "Exception when calling MessagesApi#sendActions: " + statusCode + " Error Code: " + e.getCode() + " " + e.getMessage());
                        Log.v(TAG, "Action ACK Timer stopped");
                        stopActionAckTimer();
                    }

                    @Override
                    public void onSuccess(MessageIDEnvelope result, int statusCode, Map<String, List<String>> responseHeaders) {
                        Log.d(TAG, "sendActions Succeeded ");
                    }

                    @Override
                    public void onUploadProgress(long bytesWritten, long contentLength, boolean done) {
                    }

                    @Override
                    public void onDownloadProgress(long bytesRead, long contentLength, boolean done) {
                    }
                });
            } catch (ApiException e) {
                Log.d(TAG, "Exception when calling MessagesApi#sendActions: " + e.getCode() + " " + e.getMessage());
            }
        }
    }

    public void sendSimpleAction(String deviceSid, String commandName, boolean startAckTimer)
    {
        // Passes null as the value; only execute, setLevel and downloadFirmware parse a value, so
        // on/off commands never read it.
        sendAction(deviceSid, commandName, null, startAckTimer);
    }

    public void setClient(Client client)
    {
        // Writes the static client field through this, so the single Client is shared by every
        // broadcast.
        this.client = client;
    }

    /**
     * Starts the cloud session once per connection: the lists are cleared and empty zone and scene
     * lists are sent at once, then the user's devices are fetched asynchronously and the remaining
     * setup runs in onSuccess.
     */
    public void loadUserDevices()
    {
        Log.d(TAG, "setupArtikCloudApi ");
        // A second call while connected does nothing, which keeps a retry or repeated call from
        // opening extra sockets.
        if (this.connected) {
            Log.d(TAG, "ArtikCloud is already running ");
    }
        else if (this.context == null) {
            Log.d(TAG, "Sami Session null context found...setupArtikCloud returning without setting up. ");
        }
        else {
            clearDeviceLists();
            sendZoneList();
            sendSceneList();
            ApiClient apiClientConfig = new ApiClient();
            apiClientConfig.setAccessToken(Client.accessToken);
            apiClientConfig.setDebugging(false);
            UsersApi deviceApi = new UsersApi(apiClientConfig);
            try {
                deviceApi.getUserDevicesAsync(UserSession.getInstance().getUserId(), null, null, null, new ApiCallback<DevicesEnvelope>() {
                    @Override
                    public void onFailure(ApiException e, int statusCode, Map<String, List<String>> responseHeaders) {
                        Log.d(TAG, "GetUserDevices Failed. Status Code: " + statusCode +
                                "Error Code: " + e.getCode() + " " + e.getMessage());

                        // Class 6 shows error 1, class 2 calls loadUserDevices again (which clears
                        // and resends empty lists) while the retry budget lasts, and class 4 calls
                        // startFirehoseErrorWatch(false).
                        int errorType = errorReporter.classifyErrorCode(e.getCode(), context);
                        if (errorType == 6) {
                            errorReporter.showRegisteredError("Artik", 1, context);
                        }
                        else if (errorType == 2) {
                            if (userDevicesRetries-- > 0) {
                                Log.d(TAG, "Retrying GetUserDevices ");
                                loadUserDevices();
                            }
                        }
                        else if (errorType == 4) {
                            Log.d(TAG, "Connection error....show dialog ");
                            MainActivity.getInstance().startFirehoseErrorWatch(false);
                        }

                    }

                    @Override
                    public void onSuccess(DevicesEnvelope result, int statusCode, Map<String, List<String>> responseHeaders) {
                        Log.d(TAG, "GetUserDevices Succeeded ");
                        DeviceArray deviceList = result.getData();
                        // Cleared again so that the lists hold exactly this response, even if
                        // something was added while the request was in flight.
                        clearDeviceLists();
                        processUserDevices(deviceList);
                        if (useWebSocket) {
                            // connectBlocking makes this callback thread wait until each socket
                            // connects. The device channel comes first, after processUserDevices,
                            // because its onOpen registers the devices now in the lists.
                            connectDeviceChannel();
                        }
                         connectFirehose();

                        // The lists are resent now that they are filled; properties follow so that
                        // every zone and scene id the client receives is already listed.
                        sendZoneList();
                        sendSceneList();
                        sendDeviceProperties();
                        requestMessageSnapshots();
                        // Set only after the sockets are up, so a -1 socket error during this
                        // setup does not trigger a reconnect.
                        connected = true;
                        userDevicesRetries = 2;
                    }

                    @Override
                    public void onUploadProgress(long bytesWritten, long contentLength, boolean done) {
                    }

                    @Override
                    public void onDownloadProgress(long bytesRead, long contentLength, boolean done) {
                    }
                });
            } catch (ApiException e) {
                e.printStackTrace();
                Log.d(TAG, "ApiException. Error: " + e.getCode() + " " + e.getMessage());

                // Handles a synchronous throw like onFailure does, except that class 4 has no
                // branch here.
                int errorType = errorReporter.classifyErrorCode(e.getCode(), context);
                if (errorType == 6) {
                    errorReporter.showRegisteredError("Artik", 1, context);
                }
                else if (errorType == 2) {
                    if (userDevicesRetries-- > 0) {
                        Log.d(TAG, "Retrying GetUserDevices ");
                        loadUserDevices();
                    }
                }
            }
        }
    }

    /**
     * The header names the DeleteZone request and the response reports ZoneDeleted with Success;
     * the zone id is a bare number in both.
     */
    public void deleteZone(String index)
    {
        messageId++;
        String header = "{\"ID\":6,\"Service\":\"DeleteZone\",\"ZID\":" + index + "}";
        String response = "{\"ID\":6,\"Service\":\"ZoneDeleted\",\"ZID\":" + index + ", \"Status\":\"Success\"}\n";

        Log.d(TAG, "Delete Zone : " + response);
        client.broadcastResponse(messageId, header, response);

    }

    /**
     * The scene name and id change per call, but the zone list, trigger and day fields are the
     * same constants every time, and match those in reportSceneProperties. The SID is quoted in
     * the header but a bare number in the response.
     */
    public void addScene(String index, String name)
    {
        messageId++;
        String header =
                        "{\"ID\":6,\"Service\":\"CreateScene\",\"PropertyList\":{" +
                        "\"Name\":\"" + name + "\"," +
                        "\"ZoneList\":[{\"ZID\":1," +
                        "\"Lvl\":50}]," +
                        "\"TriggerTime\":8829292," +
                        "\"frequency\":0," +
                        "\"TriggerType\":1," +
                        "\"DayBits\":1," +
                        "\"Delta\":50}," +
                        "\"SID\":\"" + index + "\"}\n";

        String response = "{\"ID\":6,\"Service\":\"SceneCreated\",\"SID\":" + index + ", \"Status\":\"Success\"}\n";

        Log.d(TAG, "Add Scene : " + response);
        client.broadcastResponse(messageId, header, response);

    }

    /**
     * Same shape as reportZoneProperties but without Power and PowerLevel, so the client learns a
     * zone's name and type before its state is known.
     */
    public void reportZoneName(String index, String name, String type)
    {
        messageId++;
        String header = "{\"ID\":6,\"Service\":\"ReportZoneProperties\",\"ZID\":" + index + "}";
        String response =
                "{\"ID\":6,\"PropertyList\":{\"DeviceType\":\"" + type + "\"" +
                        ",\"Name\":\"" + name + "\"" +
                        "},\"Service\":\"ReportZoneProperties\",\"Status\":\"Success\"" +
                        ",\"ZID\":\"" + index + "\"}\n";
        Log.d(TAG, "Send Zone Properties: " + response);
        client.broadcastResponse(messageId, header, response);
    }

    /**
     * connected is cleared first, so a socket error handler that is pausing before a reconnect
     * sees false and stops. The device lists are kept, but the context is cleared, so setContext
     * must run again before the next loadUserDevices.
     */
    public void disconnect()
    {
        this.connected = false;
        if (useWebSocket) {
            disconnectDeviceChannel();
        }
        disconnectFirehose();
        this.context = null;
    }

    /**
     * Like deleteZone, with the scene id as a bare number and the service names DeleteScene and
     * SceneDeleted.
     */
    public void deleteScene(String index)
    {
        messageId++;
        String header = "{\"ID\":6,\"Service\":\"DeleteScene\",\"SID\":" + index + "}";
        String response = "{\"ID\":6,\"Service\":\"SceneDeleted\",\"SID\":" + index + ", \"Status\":\"Success\"}\n";

        Log.d(TAG, "Delete Scene : " + response);
        client.broadcastResponse(messageId, header, response);

    }

    /**
     * Sends the scene's name with the same constant zone list, trigger and day fields used by
     * addScene.
     */
    public void reportSceneProperties(String index, String name)
    {
        messageId++;
        String header = "{\"ID\":6,\"Service\":\"ReportSceneProperties\",\"SID\":" + index + "}";
        String response =
                "{\"ID\":6,\"PropertyList\":{\"Name\":\"" + name + "\"" +
                        ",\"ZoneList\":[{\"ZID\":1," +
                        "\"Lvl\":50}]," +
                        "\"TriggerTime\":8829292," +
                        "\"frequency\":0," +
                        "\"TriggerType\":1," +
                        "\"DayBits\":1," +
                        "\"Delta\":50}," +
                        "\"Service\":\"ReportSceneProperties\",\"Status\":\"Success\"" +
                        ",\"SID\":\"" + index + "\"}\n";
        Log.d(TAG, "Send Scene Properties: " + response);
        client.broadcastResponse(messageId, header, response);

    }

    /**
     * Turns a client property change for zone index into a cloud action on the device stored at
     * that index. Power "true" or "false" becomes setOn or setOff, any other Power value is
     * ignored, and PowerLevel is sent as setLevel. All three start the ack timer.
     */
    public void handleDeviceProperty(String index, String value, String name)
    {
        String key = "";

        if (name.equals("Power"))
        {
            key = endDeviceIdByIndex.get(index);
            if (value.equals("true")) {
                sendSimpleAction(key, "setOn", true);
            }
            else if (value.equals("false")){
                sendSimpleAction(key, "setOff", true);
            }
        }
        else if (name.equals("PowerLevel"))
        {
            key = endDeviceIdByIndex.get(index);
            sendAction(key, "setLevel", value, true);
        }
    }

    public void downloadFirmware(String branch) {
        // Goes to the hub with no ack timer; the branch becomes the "branch" parameter.
        sendAction(hubId, "downloadFirmware", branch, false);
    }

    /**
     * Only RunScene with "true" does anything; it sends execute with state true to the scene's
     * device, with the ack timer. A value of "false" is ignored.
     */
    public void handleSceneProperty(String index, String value, String name)
    {
        String key = "";

        if (name.equals("RunScene"))
        {
            key = sceneIdByIndex.get(index);
            if (value.equals("true")) {
                sendAction(key, "execute", value, true);
            }
        }
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * Fetches the device list again and compares it with the current lists. Renamed devices get a
     * new name report, and new devices are added at the next index and announced. If any known
     * device is missing, a delete goes out for each missing index, and then everything is rebuilt
     * and resent.
     */
    public void checkDeviceList()
    {
        ApiClient apiClientConfig = new ApiClient();
        apiClientConfig.setAccessToken(Client.accessToken);
        apiClientConfig.setDebugging(false);
        UsersApi deviceApi = new UsersApi(apiClientConfig);
        Log.d(TAG, "checkDeviceList");
        try {
            deviceApi.getUserDevicesAsync(UserSession.getInstance().getUserId(), null, null, null, new ApiCallback<DevicesEnvelope>() {
                @Override
                public void onFailure(ApiException e, int statusCode, Map<String, List<String>> responseHeaders) {
                    Log.d(TAG, "GetUserDevices Failed. Status Code: " + statusCode +
                            "Error Code: " + e.getCode() + " " + e.getMessage());

                    int errorType = errorReporter.classifyErrorCode(e.getCode(), context);
                    if (errorType == 6) {
                        errorReporter.showRegisteredError("Artik", 1, context);
                    }
                    else if (errorType == 2) {
                        if (deviceListRetries-- > 0) {
                            Log.d(TAG, "Retrying checkDeviceList ");
                            checkDeviceList();
                        }
                    }
                    else if (errorType == 4) {
                        Log.d(TAG, "Connection error....show dialog ");
                        MainActivity.getInstance().startFirehoseErrorWatch(false);
                    }

                }

                @Override
                public void onSuccess(DevicesEnvelope result, int statusCode, Map<String, List<String>> responseHeaders) {
                    Log.d(TAG, "GetUserDevices Succeeded ");
                    DeviceArray deviceList = result.getData();
                    boolean stateChangeSeen = false;
                    boolean deleteDetected = false;
                    // One flag per known scene and end device, all false at first; the pass below
                    // sets a flag when its device shows up in the new response.
                    ArrayList<Boolean>seenFlagsEndDevice = new ArrayList<Boolean>();
                    ArrayList<Boolean>seenFlagsScene = new ArrayList<Boolean>();
                    for(int i=0; i<sceneIds.size(); i++){
                        seenFlagsScene.add(false);
                    }
                    for(int i=0; i<endDeviceIds.size(); i++){
                        seenFlagsEndDevice.add(false);
                    }
                    for (Device device : deviceList.getDevices()) {
                        boolean deviceSeen = false;
                        if (device.getDtid().equals("dt11badeeea1e64eebaa12ea5da4a659d9")) {
                            int i;
                            // When the loop finds no match, i ends at sceneIds.size(), which
                            // becomes the new scene's index: with three scenes the new one becomes
                            // scene 3.
                            for (i=0; i<sceneIds.size(); i++) {
                                if (Objects.equals(device.getId(), sceneIdByIndex.get(String.valueOf(i)))) {
                                    deviceSeen = true;
                                    seenFlagsScene.set(i, true);
                                    if (!Objects.equals(device.getName(), sceneNameByIndex.get(i))) {
                                        sceneNameByIndex.put(i, device.getName());
                                        reportSceneProperties(String.valueOf(i),
                                                sceneNameByIndex.get(i));
                                    }
                                    break;
                                }
                            }
                            if (!deviceSeen) {
                                Log.d(TAG, "Device Not Found: Add Scene: Name = " + device.getName());
                                sceneIds.add(device.getId());
                                sceneIdByIndex.put(String.valueOf(i), device.getId());
                                sceneIndexById.put(device.getId(), String.valueOf(i));
                                sceneNameByIndex.put(i, device.getName());
                                // Inserting at i, which equals the old list size, keeps the flag
                                // list as long as sceneIds and marks the new scene as present for
                                // the deletion pass.
                                seenFlagsScene.add(i, true);
                                addScene(String.valueOf(i), device.getName());
                                reportSceneProperties(String.valueOf(i),
                                        sceneNameByIndex.get(i));

                                if (useWebSocket) {
                             // New scenes are registered on the device channel only while it is in
                             // use; when it is not, REST needs no registration.
                             registerDevice(sceneIds.get(i), "Scene", i);
                                }
                            }
                        }
                        else if (device.getDtid().equals("dte85597221df44a2982481ec1937ded8e") ||
                                device.getDtid().equals("dtdf2bb0e78b47479fbcb7367496cae2de") ||
                                device.getDtid().equals("dt4c1a45efb65a435aa5524402ce3ab751") ||
                                device.getDtid().equals("dtd50a5be0a0784d15aaf2ac4a5d81315a")){
                            int i;
                            for (i=0; i<endDeviceIds.size(); i++) {
                                if (Objects.equals(device.getId(), endDeviceIdByIndex.get(String.valueOf(i)))) {
                                    deviceSeen = true;
                                    seenFlagsEndDevice.set(i, true);
                                    // Only a changed name is reported; the device type is read
                                    // from the fresh response, not from endDeviceTypes.
                                    if (!Objects.equals(device.getName(), endDeviceNameByIndex.get(i))) {
                                        endDeviceNameByIndex.put(i, device.getName());
                                        if (device.getDtid().equals("dte85597221df44a2982481ec1937ded8e")) {
                                            reportZoneName(String.valueOf(i),
                                                    endDeviceNameByIndex.get(i),
                                                    DeviceType.Dimmer.toString());
                                        } else if (device.getDtid().equals("dtdf2bb0e78b47479fbcb7367496cae2de")) {
                                            reportZoneName(String.valueOf(i),
                                                    endDeviceNameByIndex.get(i),
                                                    DeviceType.Switch.toString());
                                        } else if (device.getDtid().equals("dt4c1a45efb65a435aa5524402ce3ab751")) {
                                            reportZoneName(String.valueOf(i),
                                                    endDeviceNameByIndex.get(i),
                                                    DeviceType.Shade.toString());
                                        } else if (device.getDtid().equals("dtd50a5be0a0784d15aaf2ac4a5d81315a")) {
                                            reportZoneName(String.valueOf(i),
                                                    endDeviceNameByIndex.get(i),
                                                    DeviceType.ShadeGroup.toString());
                                        }
                                    }
                                    break;
                                }
                            }
                            if (!deviceSeen) {
                                Log.d(TAG, "Device not found: add end device: Name = " + device.getName());
                                // The new end device takes the next free index and is announced
                                // with addZone and then a name report, the same order
                                // loadUserDevices uses.
                                endDeviceIds.add(device.getId());
                                endDeviceTypes.add(device.getDtid());
                                endDeviceIdByIndex.put(String.valueOf(i), device.getId());
                                endDeviceIndexById.put(device.getId(), String.valueOf(i));
                                endDeviceNameByIndex.put(i, device.getName());
                                seenFlagsEndDevice.add(i, true);
                                addZone(String.valueOf(i));
                                if (device.getDtid().equals("dte85597221df44a2982481ec1937ded8e")) {
                                    reportZoneName(String.valueOf(i),
                                            endDeviceNameByIndex.get(i),
                                            DeviceType.Dimmer.toString());
                                } else if (device.getDtid().equals("dtdf2bb0e78b47479fbcb7367496cae2de")) {
                                    reportZoneName(String.valueOf(i),
                                            endDeviceNameByIndex.get(i),
                                            DeviceType.Switch.toString());
                                } else if (device.getDtid().equals("dt4c1a45efb65a435aa5524402ce3ab751")) {
                                    reportZoneName(String.valueOf(i),
                                            endDeviceNameByIndex.get(i),
                                            DeviceType.Shade.toString());
                                } else if (device.getDtid().equals("dtd50a5be0a0784d15aaf2ac4a5d81315a")) {
                                    reportZoneName(String.valueOf(i),
                                            endDeviceNameByIndex.get(i),
                                            DeviceType.ShadeGroup.toString());
                                }
                                if (useWebSocket) {
                                     registerDevice(endDeviceIds.get(i), "End Device", i);
                                }
                                // Only a new end device asks for a snapshot, so its initial power
                                // and level reach the client; a new scene does not.
                                stateChangeSeen = true;
                            }
                        }
                    }
                    // Every index whose flag is still false belonged to a device missing from the
                    // response, and gets its own delete message.
                    for (int i=0; i<sceneIds.size(); i++) {
                        if (seenFlagsScene.get(i) == false) {
                            Log.d(TAG, "Deleting scene " + i);
                            deleteScene(String.valueOf(i));
                            deleteDetected = true;
                        }
                    }
                    for (int i=0; i<endDeviceIds.size(); i++) {
                        if (seenFlagsEndDevice.get(i) == false) {
                            Log.d(TAG, "Deleting end device " + i);
                            deleteZone(String.valueOf(i));
                            deleteDetected = true;
                        }
                    }
                    // A deletion leaves gaps, so the lists are rebuilt from the response and
                    // numbered again from 0. If zones A, B and C become A and C, then C changes
                    // from zone 2 to zone 1, and the resent lists tell the client the new
                    // numbering.
                    if (deleteDetected) {
                        clearDeviceLists();
                        processUserDevices(deviceList);
                        sendZoneList();
                        sendSceneList();
                    sendDeviceProperties();
                    }
                    if (stateChangeSeen) {
                        requestMessageSnapshots();
                    }
                    // A success resets the budget, so later failures get two retries again.
                    deviceListRetries = 2;
                }

                @Override
                public void onUploadProgress(long bytesWritten, long contentLength, boolean done) {
                }

                @Override
                public void onDownloadProgress(long bytesRead, long contentLength, boolean done) {
                }
            });
        } catch (ApiException e) {
            e.printStackTrace();
            Log.d(TAG, "ApiException. Error: " + e.getCode() + " " + e.getMessage());

            int errorType = errorReporter.classifyErrorCode(e.getCode(), context);
            if (errorType == 6) {
                errorReporter.showRegisteredError("Artik", 1, context);
            }
            else if (errorType == 2) {
                if (deviceListRetries-- > 0) {
                    Log.d(TAG, "Retrying checkDeviceList ");
                    checkDeviceList();
                }
            }
        }

    }

    /**
     * Zone ids are just the list positions: three end devices give
     * "ZoneList":[{"ZID":0},{"ZID":1},{"ZID":2}], and none give an empty array.
     */
    public void sendZoneList()
    {
        int i;

        messageId++;
        String header = "{\"ID\":1,\"Service\":\"ListZones\"}";
        String response = "{\"ID\":1,\"Service\":\"ListZones\",\"Status\":\"Success\",\"ZoneList\":[";
            for (i = 0; i < endDeviceIds.size(); i++) {
                if (i > 0) {
                    response += ",";
                }
                response += "{\"ZID\":" + i + "}";
            }

        response += "]}";

        Log.d(TAG, "Send end device list: " + response);
        client.broadcastResponse(messageId, header, response);
    }

    /**
     * Built the same way as sendZoneList: two scenes give "SceneList":[{"SID":0},{"SID":1}].
     */
    public void sendSceneList()
    {
        int i;

        messageId++;
        String header = "{\"ID\":1,\"Service\":\"ListScenes\"}";
        String response = "{\"ID\":1,\"Service\":\"ListScenes\",\"Status\":\"Success\",\"SceneList\":[";
        for (i = 0; i < sceneIds.size(); i++) {
            if (i > 0) {
                response += ",";
            }
            response += "{\"SID\":" + i + "}";
        }

        response += "]}";

        Log.d(TAG, "Send Scene List: " + response);
        client.broadcastResponse(messageId, header, response);
    }

    /**
     * A closed or closing socket is just dropped. An open or still connecting one is closed and
     * then dropped.
     */
    public void disconnectFirehose()
    {
        Log.d(TAG, "disconnectFirehoseWS");
        if (firehoseSocket != null) {
            Log.d(TAG, "*bw* disconnectFirehoseWS - connection status: " + firehoseSocket.getConnectionStatus());
        if (firehoseSocket.getConnectionStatus() == ConnectionStatus.CLOSED || firehoseSocket.getConnectionStatus() == ConnectionStatus.CLOSING) {
            firehoseSocket = null;
        } else {
            try {
                Log.d(TAG, "disconnectFirehose - mLive:" + firehoseSocket);
                // Errors from close are ignored; the field is cleared either way, so the next
                // connectFirehose always starts from a new socket.
                firehoseSocket.close();
            }
            catch(java.io.IOException ex) {
                }
            firehoseSocket = null;
        }}
    }

    /**
     * Always builds a new socket before connecting. If creation failed (already reported),
     * firehoseSocket may be null, and nothing is connected.
     */
    public void connectFirehose()
    {
        Log.d(TAG, "connectFirehoseWS");
        createFirehoseSocket();
        try {
            if (firehoseSocket != null) {
                // Waits on the calling thread until the socket connects. Both an interrupt and an
                // I/O failure show error 6.
                firehoseSocket.connectBlocking();
            }
        }
        catch (InterruptedException e) {
            Log.d(TAG, "Interrupted Exception in connectFirehoseWS: " + e.getMessage());
            e.printStackTrace();
            errorReporter.showRegisteredError("Artik", 6, context);
        }
        catch (java.io.IOException e) {
            Log.d(TAG, "IO Exception in connectFirehoseWS: " + e.getMessage());
            e.printStackTrace();
            errorReporter.showRegisteredError("Artik", 6, context);
        }
    }

    /**
     * Follows the same state rules as disconnectFirehose: closed or closing is dropped, open or
     * connecting is closed.
     */
    public void disconnectDeviceChannel()
    {
        Log.d(TAG, "disconnectDeviceChannelWS");
        if (deviceChannelSocket != null) {
            Log.d(TAG, "*bw* disconnectDeviceChannelWS - connection status: " + deviceChannelSocket.getConnectionStatus());
            if (deviceChannelSocket.getConnectionStatus() == ConnectionStatus.CLOSED || deviceChannelSocket.getConnectionStatus() == ConnectionStatus.CLOSING) {
                deviceChannelSocket = null;
            } else {
                try {
                    Log.d(TAG, "disconnectDeviceChannelWS - mWS:" + deviceChannelSocket);
                    // As with the firehose, close errors are ignored and the field is cleared
                    // either way.
                    deviceChannelSocket.close();
                } catch (java.io.IOException ex) {
                }
                deviceChannelSocket = null;
            }
        }
    }

    /**
     * Creates a new channel socket and waits for it to connect; its onOpen then registers every
     * device already in the lists. Both kinds of failure show error 11.
     */
    public void connectDeviceChannel()
    {
        Log.d(TAG, "connectDeviceChannelWS");
        createDeviceChannelSocket();
        try {
            if (deviceChannelSocket != null) {
                deviceChannelSocket.connectBlocking();
            }
        }
        catch (InterruptedException e) {
            Log.d(TAG, "Interrupted Exception in connectDeviceChannelWS: " + e.getMessage());
            e.printStackTrace();
            errorReporter.showRegisteredError("Artik", 11, context);
        }
        catch (java.io.IOException e) {
            Log.d(TAG, "IO Exception in connectDeviceChannelWS: " + e.getMessage());
            e.printStackTrace();
            errorReporter.showRegisteredError("Artik", 11, context);
        }
    }

    public void updateFirmware()
    {
        // Sent to the hub with a null value and no parameters, and without the ack timer.
        sendAction(hubId, "updateFirmware", null, false);
    }

    /**
     * Synchronized with stopActionAckTimer because it runs on caller threads while the stop runs
     * on socket, REST-callback and handler threads. While one timer is pending, later calls do
     * nothing, so the timeout counts from the first unacknowledged action: actions at 0 s and 4 s
     * with no reply give one report at 10 s.
     */
    public synchronized void startActionAckTimer() {
        if (timer == null) {
            timer = new Timer();
            createAckTimerTask();
            timer.schedule(timerTask, 10000);
        }
    }

    public synchronized void stopActionAckTimer() {
        if (timer != null) {
            // A cancelled Timer cannot be reused, so the field is set to null and the next start
            // creates a new Timer.
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Replaces timerTask each time it is called; a TimerTask can be scheduled only once, so
     * startActionAckTimer builds a new one for every new Timer.
     */
    public void createAckTimerTask() {
        // Reports on the main thread that the hub did not acknowledge the action
         timerTask= new TimerTask() {
            @Override
            public void run() {
                // The Timer thread does no UI work itself; it posts the report to the handler's
                // looper. stopActionAckTimer then clears the fired timer, so the next action can
                // start a new one.
                handler.post(new Runnable() {
                    @Override
                    public void run() {

                        Log.d(TAG,"ERROR: Action never acknowledged by Hub.");
                        MainActivity.getInstance().reportRemoteHubError(true);
                        stopActionAckTimer();
                    }
                });
            }
        };
    }
}
