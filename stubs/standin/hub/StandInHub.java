// Stand-in for the lighting hub (a device): speaks the hub side of the app's json-client protocol for tests and manual runs.
package standin.hub;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * In-memory hub: answers UDP discovery ({"Service":"Discover"} -> "DiscoverResponse") and serves TCP
 * clients with one JSON object per line, on the same port (2112 by default). State comes from a JSON
 * file (hub.json beside this class). Each request gets its response first (to the requester only),
 * then the events it causes go to every client, carrying the request's AppContextId.
 *
 * Use in tests: {@code StandInHub hub = StandInHub.start(0, file); ... hub.stop();} (port 0 picks a
 * free port, see {@link #getPort()}). Simulation hooks: {@link #pairLight}, {@link #repairLight},
 * {@link #pressSwitch}, {@link #makeUpdateAvailable}, {@link #addSceneController}.
 * Simplification: DaylightSavingTime on counts as daylight saving time in effect.
 */
public class StandInHub {
    public static final int DEFAULT_PORT = 2112;
    static final int MAX_MESSAGE = 65536, MAX_LIGHTS = 64, MAX_SCENES = 64, MAX_CONTROLLERS = 16, MAX_SCENE_ZONES = 100;
    static final long ADD_MODE_MS = 120000, TICK_MS = 30000, UPDATE_STEP_MS = 200;
    private static final Pattern ID_FIELD = Pattern.compile("\"ID\"\\s*:\\s*(\\d+)");
    private static final Pattern SERVICE_FIELD = Pattern.compile("\"Service\"\\s*:\\s*\"([^\"]*)\"");

    private final File data;
    private final List<Session> sessions = new CopyOnWriteArrayList<>();
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "hub-timer");
        t.setDaemon(true);
        return t;
    });
    private final Map<Integer, JSONObject> zones = new TreeMap<>(), scenes = new TreeMap<>(), controllers = new TreeMap<>();
    private final Map<String, ScheduledFuture<?>> addModeTimeouts = new TreeMap<>();
    private ServerSocket server;
    private DatagramSocket udp;
    private String name;
    private JSONObject system, info, availableUpdate;
    private volatile boolean running;
    private Thread acceptThread;
    public volatile boolean verbose;

    private static class HubError extends Exception {
        private static final long serialVersionUID = 1L;
        final int code;

        HubError(int code, String text) {
            super(text);
            this.code = code;
        }
    }

    /** org.json here (Android's) throws the checked JSONException; entry points wrap it. */
    private interface JsonTask<T> {
        T run() throws JSONException;
    }

    private interface JsonRunnable {
        void run() throws JSONException;
    }

    private static <T> T json(JsonTask<T> task) {
        try {
            return task.run();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A timer task; a JSON failure is logged so that repeating tasks keep running. */
    private Runnable task(JsonRunnable body) {
        return () -> {
            try {
                body.run();
            } catch (JSONException e) {
                log("timer task: " + e);
            }
        };
    }

    private StandInHub(File data) {
        this.data = data;
    }

    /** Loads the state from {@code data} (null: the hub.json shipped beside this class) and starts serving. */
    public static StandInHub start(int port, File data) throws IOException {
        StandInHub hub = new StandInHub(data);
        try {
            hub.load();
        } catch (JSONException e) {
            throw new IOException("bad hub data: " + e.getMessage(), e);
        }
        hub.server = new ServerSocket();
        hub.server.setReuseAddress(true);
        hub.server.bind(new InetSocketAddress(port));
        try {
            hub.udp = new DatagramSocket(null);
            hub.udp.setReuseAddress(true);
            hub.udp.setBroadcast(true);
            hub.udp.bind(new InetSocketAddress(hub.server.getLocalPort()));
        } catch (IOException e) {
            closeQuietly(hub.server);
            throw e;
        }
        hub.running = true;
        hub.acceptThread = daemon("hub-accept", hub::acceptLoop);
        daemon("hub-discovery", hub::discoveryLoop);
        hub.timer.scheduleAtFixedRate(hub.task(hub::tick), TICK_MS, TICK_MS, TimeUnit.MILLISECONDS);
        return hub;
    }

    public void stop() {
        running = false;
        timer.shutdownNow();
        closeQuietly(server);
        udp.close();
        closeSessions();
        // The port is free only once the accept thread has left accept(), so a restart can bind it.
        try {
            acceptThread.join(5000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public int getClientCount() {
        return sessions.size();
    }

    // region State accessors (copies)
    public synchronized JSONArray zones() {
        return json(() -> list(zones));
    }

    public synchronized JSONArray scenes() {
        return json(() -> list(scenes));
    }

    public synchronized JSONArray sceneControllers() {
        return json(() -> list(controllers));
    }

    public synchronized JSONObject zone(int zid) {
        return json(() -> zones.containsKey(zid) ? copy(zones.get(zid)) : null);
    }

    public synchronized JSONObject scene(int sid) {
        return json(() -> scenes.containsKey(sid) ? copy(scenes.get(sid)) : null);
    }

    public synchronized JSONObject sceneController(int scid) {
        return json(() -> controllers.containsKey(scid) ? copy(controllers.get(scid)) : null);
    }

    public synchronized JSONObject systemProperties() {
        return json(() -> copy(system));
    }

    public synchronized JSONObject systemInfo() {
        return json(() -> copy(info));
    }
    // endregion

    // region Simulation hooks
    /**
     * A new device pairs while AddALight is on; deviceType may be null (the app then asks). The hub then leaves add
     * mode (ZoneAdded, then AddALight false). Returns the ZID or -1.
     */
    public synchronized int pairLight(String lightName, String deviceType) {
        if (!system.optBoolean("AddALight") || zones.size() >= MAX_LIGHTS) {
            return -1;
        }
        return json(() -> {
            List<JSONObject> events = new ArrayList<>();
            int zid = addZone(lightName, deviceType, null, events);
            broadcast(events);
            endAddMode("AddALight");
            return zid;
        });
    }

    /** An already known device pairs again while AddALight is on: ZonePropertiesChanged for it. */
    public synchronized boolean repairLight(int zid) {
        if (!system.optBoolean("AddALight") || !zones.containsKey(zid)) {
            return false;
        }
        json(() -> {
            broadcast(event("ZonePropertiesChanged", null).put("ZID", zid).put("PropertyList", copy(props(zones.get(zid)))));
            return null;
        });
        return true;
    }

    /** Someone uses the physical switch: an event without AppContextId. */
    public synchronized boolean pressSwitch(int zid, boolean power) {
        if (!zones.containsKey(zid)) {
            return false;
        }
        json(() -> {
            List<JSONObject> events = new ArrayList<>();
            setZone(zid, new JSONObject().put("Power", power), null, events);
            broadcast(events);
            return null;
        });
        return true;
    }

    /** The next CheckForUpdate downloads this version (Downloading -> Ready). */
    public synchronized void makeUpdateAvailable(String version, String releaseNotes) {
        availableUpdate = json(() -> new JSONObject().put("UpdateVersion", version).put("ReleaseNotes", releaseNotes == null ? "" : releaseNotes));
    }

    /** A scene controller pairs while AddASceneController is on, and the hub leaves that mode. Returns the SCID or -1. */
    public synchronized int addSceneController(String controllerName) {
        if (!system.optBoolean("AddASceneController") || controllers.size() >= MAX_CONTROLLERS) {
            return -1;
        }
        return json(() -> {
            int scid = freeId(controllers);
            JSONArray banks = new JSONArray();
            for (int i = 0; i < 4; i++) {
                banks.put(new JSONObject().put("SID", -1).put("Toggleable", false));
            }
            String label = controllerName != null ? controllerName : "Scene Controller " + (scid + 1);
            controllers.put(scid, new JSONObject().put("SCID", scid)
                    .put("PropertyList", new JSONObject().put("Name", label).put("NightMode", false).put("Banks", banks)));
            broadcast(event("SceneControllerAdded", null).put("SCID", scid));
            endAddMode("AddASceneController");
            return scid;
        });
    }
    // endregion

    // region Requests
    private synchronized void handle(Session from, String text) {
        JSONObject request;
        try {
            request = new JSONObject(text);
        } catch (JSONException e) {
            log("unparsable request: " + text);
            return;
        }
        log("<- " + text);
        List<JSONObject> events = new ArrayList<>();
        JSONObject response;
        try {
            try {
                response = apply(request, events);
            } catch (HubError e) {
                response = error(request, e.code, e.getMessage());
                events.clear();
            } catch (JSONException e) {
                response = error(request, -1, e.getMessage());
                events.clear();
            }
            from.send(response);
            broadcast(events);
        } catch (JSONException e) {
            log("cannot answer " + text + ": " + e);
        }
    }

    private JSONObject apply(JSONObject req, List<JSONObject> events) throws HubError, JSONException {
        JSONObject resp = response(req);
        JSONObject pl = req.optJSONObject("PropertyList");
        switch (req.optString("Service")) {
            case "SystemInfo":
                for (Iterator<String> keys = info.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    resp.put(key, copyValue(info.get(key)));
                }
                return resp;
            case "ReportSystemProperties":
                return resp.put("PropertyList", copy(system));
            case "ListZones":
                return resp.put("ZoneList", list(zones));
            case "ListScenes":
                return resp.put("SceneList", list(scenes));
            case "ListSceneControllers":
                return resp.put("SceneControllerList", list(controllers));
            case "ReportZoneProperties":
                return resp.put("PropertyList", copy(props(need(zones, req.getInt("ZID"), "zone"))));
            case "ReportSceneProperties":
                return resp.put("PropertyList", copy(props(need(scenes, req.getInt("SID"), "scene"))));
            case "ReportSceneControllerProperties":
                return resp.put("PropertyList", copy(props(need(controllers, req.getInt("SCID"), "scene controller"))));

            case "SetZoneProperties": {
                int zid = req.getInt("ZID");
                JSONObject zone = need(zones, zid, "zone");
                checkName(zones, zid, req.getJSONObject("PropertyList"), 1007, "Duplicate zone name");
                setZone(zid, pl, req, events);
                if ("ShadeGroup".equals(props(zone).optString("DeviceType"))) {
                    JSONObject level = new JSONObject();
                    for (String key : new String[]{"Power", "PowerLevel"}) {
                        if (pl.has(key)) {
                            level.put(key, pl.get(key));
                        }
                    }
                    for (int other : new ArrayList<>(zones.keySet())) {
                        if (level.length() > 0 && "Shade".equals(props(zones.get(other)).optString("DeviceType"))) {
                            setZone(other, level, req, events);
                        }
                    }
                }
                return resp;
            }
            case "DeleteZone": {
                int zid = req.getInt("ZID");
                need(zones, zid, "zone");
                zones.remove(zid);
                events.add(event("ZoneDeleted", req).put("ZID", zid));
                return resp;
            }
            case "RunScene":
                runScene(req.getInt("SID"), req, events);
                return resp;
            case "CreateScene": {
                if (scenes.size() >= MAX_SCENES) {
                    throw new HubError(1000, "No space left for scene");
                }
                checkScene(-1, req.getJSONObject("PropertyList"));
                int sid = freeId(scenes);
                JSONObject properties = copy(pl);
                properties.put("Running", false);
                toNextOccurrence(properties);
                scenes.put(sid, new JSONObject().put("SID", sid).put("PropertyList", properties));
                events.add(event("SceneCreated", req).put("SID", sid));
                return resp.put("SID", sid);
            }
            case "SetSceneProperties": {
                int sid = req.getInt("SID");
                need(scenes, sid, "scene");
                checkScene(sid, req.getJSONObject("PropertyList"));
                merge(scenes.get(sid), pl);
                JSONObject changes = copy(pl);
                boolean schedule = pl.has("TriggerTime") || pl.has("Frequency") || pl.has("DayBits") || pl.has("TriggerType");
                if (schedule && toNextOccurrence(props(scenes.get(sid)))) {
                    changes.put("TriggerTime", props(scenes.get(sid)).getLong("TriggerTime"));
                }
                events.add(event("ScenePropertiesChanged", req).put("SID", sid).put("PropertyList", changes));
                return resp;
            }
            case "DeleteScene": {
                int sid = req.getInt("SID");
                need(scenes, sid, "scene");
                scenes.remove(sid);
                events.add(event("SceneDeleted", req).put("SID", sid));
                for (JSONObject controller : controllers.values()) {
                    JSONArray banks = props(controller).optJSONArray("Banks");
                    boolean changed = false;
                    for (int i = 0; banks != null && i < banks.length(); i++) {
                        JSONObject bank = banks.optJSONObject(i);
                        if (bank != null && bank.optInt("SID", -1) == sid) {
                            bank.put("SID", -1);
                            changed = true;
                        }
                    }
                    if (changed) {
                        events.add(event("SceneControllerPropertiesChanged", req).put("SCID", controller.getInt("SCID"))
                                .put("PropertyList", new JSONObject().put("Banks", copyValue(banks))));
                    }
                }
                return resp;
            }
            case "SetSceneControllerProperties": {
                int scid = req.getInt("SCID");
                need(controllers, scid, "scene controller");
                checkName(controllers, scid, req.getJSONObject("PropertyList"), 1009, "Duplicate scene controller name");
                merge(controllers.get(scid), pl);
                events.add(event("SceneControllerPropertiesChanged", req).put("SCID", scid).put("PropertyList", copy(pl)));
                return resp;
            }
            case "DeleteSceneController": {
                int scid = req.getInt("SCID");
                need(controllers, scid, "scene controller");
                controllers.remove(scid);
                events.add(event("SceneControllerDeleted", req).put("SCID", scid));
                return resp;
            }
            case "SetSystemProperties":
                setSystemProperties(req.getJSONObject("PropertyList"), req, events);
                return resp;
            case "FirmwareUpdate":
                info.put("FirmwareBranch", req.optString("Branch"));
                events.add(systemInfoEvent(req));
                return resp;
            case "CheckForUpdate":
                // Nothing is downloaded here: timer steps 200 ms apart report progress 0, 50 and
                // 100 as Downloading and then 100 as Ready, using the version set through
                // makeUpdateAvailable. With none set, the check does nothing, whereas a real hub
                // fetches its firmware over the network.
                if (availableUpdate != null && "None".equals(updateState().optString("Status"))) {
                    for (int step = 0; step <= 3; step++) {
                        final int progress = Math.min(step * 50, 100);
                        final boolean ready = step == 3;
                        timer.schedule(task(() -> updateProgress(progress, ready)), step * UPDATE_STEP_MS, TimeUnit.MILLISECONDS);
                    }
                }
                return resp;
            case "InstallUpdate":
                if (!"Ready".equals(updateState().optString("Status"))) {
                    throw new HubError(1003, "Firmware not ready");
                }
                updateState().put("Status", "Installing");
                events.add(systemInfoEvent(req));
                timer.schedule(task(this::finishInstall), 500, TimeUnit.MILLISECONDS);
                return resp.put("Status", "Started");
            case "ClearFlash":
                timer.schedule(task(this::factoryReset), 200, TimeUnit.MILLISECONDS);
                return resp;
            default:
                throw new HubError(-1, "Unknown service");
        }
    }

    private void setSystemProperties(JSONObject changes, JSONObject req, List<JSONObject> events) throws HubError, JSONException {
        if (changes.optBoolean("AddALight") && zones.size() >= MAX_LIGHTS) {
            throw new HubError(1002, "No light slots left");
        }
        if (changes.optBoolean("AddASceneController") && controllers.size() >= MAX_CONTROLLERS) {
            throw new HubError(1001, "No scene controller slots left");
        }
        boolean shadeSync = changes.optBoolean("AddAShade") && !system.optBoolean("AddAShade");
        JSONObject changed = copy(changes);
        for (Iterator<String> keys = changes.keys(); keys.hasNext(); ) {
            String key = keys.next();
            system.put(key, copyValue(changes.get(key)));
        }
        int effective = system.optInt("TimeZone") + (system.optBoolean("DaylightSavingTime") ? 3600 : 0);
        if (effective != system.optInt("EffectiveTimeZone")) {
            system.put("EffectiveTimeZone", effective);
            changed.put("EffectiveTimeZone", effective);
        }
        events.add(event("SystemPropertiesChanged", req).put("PropertyList", changed));
        for (String mode : new String[]{"AddALight", "AddASceneController"}) {
            if (changes.has(mode)) {
                ScheduledFuture<?> old = addModeTimeouts.remove(mode);
                if (old != null) {
                    old.cancel(false);
                }
                if (changes.optBoolean(mode)) {
                    addModeTimeouts.put(mode, timer.schedule(task(() -> endAddMode(mode)), ADD_MODE_MS, TimeUnit.MILLISECONDS));
                }
            }
        }
        if (shadeSync) {
            boolean shade = false, group = false;
            for (JSONObject zone : zones.values()) {
                String type = props(zone).optString("DeviceType");
                shade |= "Shade".equals(type);
                group |= "ShadeGroup".equals(type) && "shades".equals(props(zone).optString("Name"));
            }
            if (!shade) {
                addZone("Shade", "Shade", req, events);
            }
            if (!group) {
                addZone("shades", "ShadeGroup", req, events);
            }
        }
    }

    private void checkName(Map<Integer, JSONObject> table, int id, JSONObject changes, int code, String text) throws HubError, JSONException {
        if (changes.has("Name")) {
            for (Map.Entry<Integer, JSONObject> entry : table.entrySet()) {
                if (entry.getKey() != id && changes.optString("Name").equals(props(entry.getValue()).optString("Name"))) {
                    throw new HubError(code, text);
                }
            }
        }
    }

    private void checkScene(int sid, JSONObject changes) throws HubError, JSONException {
        JSONArray list = changes.optJSONArray("ZoneList");
        if (changes.has("ZoneList") && (list == null || list.length() == 0)) {
            throw new HubError(1005, "ZoneList empty");
        }
        if (list != null && list.length() > MAX_SCENE_ZONES) {
            throw new HubError(1006, "Too many zones in scene");
        }
        checkName(scenes, sid, changes, 1008, "Duplicate scene name");
    }
    // endregion

    // region State changes shared by requests, hooks and timers
    private int addZone(String zoneName, String deviceType, JSONObject req, List<JSONObject> events) throws JSONException {
        int zid = freeId(zones);
        JSONObject properties = new JSONObject().put("Name", zoneName != null ? zoneName : "Light " + (zid + 1))
                .put("Power", false).put("PowerLevel", 100);
        if (deviceType != null) {
            properties.put("DeviceType", deviceType);
        }
        zones.put(zid, new JSONObject().put("ZID", zid).put("PropertyList", properties));
        events.add(event("ZoneAdded", req).put("ZID", zid));
        return zid;
    }

    private void setZone(int zid, JSONObject changes, JSONObject req, List<JSONObject> events) throws JSONException {
        merge(zones.get(zid), changes);
        events.add(event("ZonePropertiesChanged", req).put("ZID", zid).put("PropertyList", copy(changes)));
    }

    private void runScene(int sid, JSONObject req, List<JSONObject> events) throws HubError, JSONException {
        JSONObject scene = need(scenes, sid, "scene");
        props(scene).put("Running", true);
        events.add(event("ScenePropertiesChanged", req).put("SID", sid).put("PropertyList", new JSONObject().put("Running", true)));
        JSONArray list = props(scene).optJSONArray("ZoneList");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject entry = list.optJSONObject(i);
            if (entry != null && zones.containsKey(entry.optInt("ZID", -1))) {
                setZone(entry.getInt("ZID"), new JSONObject().put("Power", entry.optBoolean("St"))
                        .put("PowerLevel", entry.optInt("Lvl", 1)), req, events);
            }
        }
        props(scene).put("Running", false);
        events.add(event("ScenePropertiesChanged", req).put("SID", sid).put("PropertyList", new JSONObject().put("Running", false)));
    }

    private synchronized void endAddMode(String mode) throws JSONException {
        ScheduledFuture<?> timeout = addModeTimeouts.remove(mode);
        if (timeout != null) {
            timeout.cancel(false);
        }
        system.put(mode, false);
        broadcast(event("SystemPropertiesChanged", null).put("PropertyList", new JSONObject().put(mode, false)));
    }

    private synchronized void updateProgress(int progress, boolean ready) throws JSONException {
        JSONObject state = updateState();
        state.put("Status", ready ? "Ready" : "Downloading").put("DownloadProgress", progress)
                .put("UpdateVersion", availableUpdate.getString("UpdateVersion"))
                .put("ReleaseNotes", availableUpdate.getString("ReleaseNotes"));
        broadcast(systemInfoEvent(null));
    }

    /** The update is installed: the hub "reboots" (closes its sessions) with the new firmware. */
    private synchronized void finishInstall() throws JSONException {
        info.put("FirmwareVersion", updateState().optString("UpdateVersion"));
        info.put("UpdateState", new JSONObject().put("Status", "None").put("UpdateVersion", "").put("ReleaseNotes", "").put("DownloadProgress", 0));
        availableUpdate = null;
        closeSessions();
    }

    /** ClearFlash: back to the data file's state, unconfigured, and a "reboot". */
    private synchronized void factoryReset() throws JSONException {
        try {
            load();
        } catch (IOException e) {
            log("reload failed: " + e);
        }
        system.put("Configured", false);
        closeSessions();
    }

    /** Every 30 s: a heartbeat, and due scheduled scenes run (or their Skip is cleared). */
    private synchronized void tick() throws JSONException {
        broadcast(new JSONObject().put("Service", "Heartbeat").put("ID", 0)
                .put("CurrentTime", System.currentTimeMillis() / 1000).put("FreeMemory", (int) Math.min(Runtime.getRuntime().freeMemory(), Integer.MAX_VALUE)));
        long now = System.currentTimeMillis() / 1000;
        int offset = system.optInt("EffectiveTimeZone");
        List<JSONObject> events = new ArrayList<>();
        for (int sid : new ArrayList<>(scenes.keySet())) {
            JSONObject pl = props(scenes.get(sid));
            int frequency = pl.optInt("Frequency"), days = pl.optInt("DayBits") & 0x7f;
            long local = pl.optLong("TriggerTime");
            if (frequency == 0 || pl.optInt("TriggerType") != 0 || local - offset > now) {
                continue;
            }
            JSONObject changes = new JSONObject();
            if (pl.optBoolean("Skip")) {
                changes.put("Skip", false);
            } else {
                try {
                    runScene(sid, null, events);
                } catch (HubError ignored) {
                    // the scene exists: it was just read
                }
            }
            if (frequency == 1 || days == 0) {
                changes.put("Frequency", 0);
            } else {
                changes.put("TriggerTime", nextChosenDay(local + 86400, days, offset, now));
            }
            merge(scenes.get(sid), changes);
            events.add(event("ScenePropertiesChanged", null).put("SID", sid).put("PropertyList", changes));
        }
        broadcast(events);
    }

    /**
     * A weekly time-of-day scene (the app sends its time on today's date) gets the next occurrence of that time of
     * day on a chosen day as its TriggerTime. Returns false, changing nothing, for any other scene.
     */
    private boolean toNextOccurrence(JSONObject pl) throws JSONException {
        int days = pl.optInt("DayBits") & 0x7f;
        if (pl.optInt("Frequency") != 2 || pl.optInt("TriggerType") != 0 || days == 0) {
            return false;
        }
        long offset = system.optInt("EffectiveTimeZone"), now = System.currentTimeMillis() / 1000;
        long today = (now + offset) / 86400 * 86400;
        pl.put("TriggerTime", nextChosenDay(today + Math.floorMod(pl.optLong("TriggerTime"), 86400L), days, offset, now));
        return true;
    }

    /** The first of local, local + 1 day, ... that is after now and on a day whose bit (bit 0 = Sunday) is set. */
    private static long nextChosenDay(long local, int days, long offset, long now) {
        while (local - offset <= now || (days & (1 << (int) ((local / 86400 + 4) % 7))) == 0) {
            local += 86400;
        }
        return local;
    }
    // endregion

    // region Messages
    private static JSONObject response(JSONObject req) throws JSONException {
        JSONObject resp = new JSONObject().put("Service", req.optString("Service")).put("ID", req.optInt("ID", 0)).put("Status", "Success");
        for (String key : new String[]{"AppContextId", "ZID", "SID", "SCID"}) {
            if (req.has(key)) {
                resp.put(key, req.opt(key));
            }
        }
        return resp;
    }

    private static JSONObject error(JSONObject req, int code, String text) throws JSONException {
        return response(req).put("Status", "Error").put("ErrorCode", code).put("ErrorText", text == null ? "" : text);
    }

    private static JSONObject event(String service, JSONObject req) throws JSONException {
        JSONObject event = new JSONObject().put("Service", service).put("ID", 0);
        if (req != null && req.has("AppContextId")) {
            event.put("AppContextId", req.opt("AppContextId"));
        }
        return event;
    }

    private JSONObject systemInfoEvent(JSONObject req) throws JSONException {
        JSONObject event = event("SystemInfo", req);
        for (Iterator<String> keys = info.keys(); keys.hasNext(); ) {
            String key = keys.next();
            event.put(key, copyValue(info.get(key)));
        }
        return event;
    }

    private void broadcast(List<JSONObject> events) {
        for (JSONObject event : events) {
            broadcast(event);
        }
    }

    private void broadcast(JSONObject event) {
        for (Session session : sessions) {
            session.send(event);
        }
    }

    /** The hub writes ASCII only: everything above U+007E becomes a backslash-u escape. */
    static String ascii(String json) {
        StringBuilder out = new StringBuilder(json.length() + 16);
        for (int i = 0; i < json.length(); i++) {
            char c = json.charAt(i);
            if (c < 0x7f) {
                out.append(c);
            } else {
                out.append(String.format("\\u%04x", (int) c));
            }
        }
        return out.toString();
    }
    // endregion

    // region Helpers
    private void load() throws IOException, JSONException {
        String text;
        if (data != null) {
            text = new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8);
        } else {
            try (InputStream in = StandInHub.class.getResourceAsStream("hub.json")) {
                if (in == null) {
                    throw new IOException("hub.json not found beside " + StandInHub.class.getName());
                }
                text = new String(readAll(in), StandardCharsets.UTF_8);
            }
        }
        JSONObject state = new JSONObject(text);
        name = state.optString("Name", "Stand-in hub");
        info = state.getJSONObject("SystemInfo");
        system = state.getJSONObject("SystemProperties");
        availableUpdate = null;
        fill(zones, state.optJSONArray("Zones"), "ZID");
        fill(scenes, state.optJSONArray("Scenes"), "SID");
        fill(controllers, state.optJSONArray("SceneControllers"), "SCID");
    }

    private static void fill(Map<Integer, JSONObject> table, JSONArray items, String idKey) throws JSONException {
        table.clear();
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            table.put(item.getInt(idKey), item);
        }
    }

    private JSONObject updateState() throws JSONException {
        return info.getJSONObject("UpdateState");
    }

    private static JSONObject props(JSONObject item) throws JSONException {
        return item.getJSONObject("PropertyList");
    }

    private static JSONObject need(Map<Integer, JSONObject> table, int id, String what) throws HubError, JSONException {
        JSONObject item = table.get(id);
        if (item == null) {
            throw new HubError(-1, "No such " + what + " " + id);
        }
        return item;
    }

    /** Smallest free id >= 0; 100 is never used (it means "master off" in controller banks). */
    private static int freeId(Map<Integer, JSONObject> table) {
        int id = 0;
        while (table.containsKey(id) || id == 100) {
            id++;
        }
        return id;
    }

    private static void merge(JSONObject item, JSONObject changes) throws JSONException {
        JSONObject properties = props(item);
        for (Iterator<String> keys = changes.keys(); keys.hasNext(); ) {
            String key = keys.next();
            properties.put(key, copyValue(changes.get(key)));
        }
    }

    private static JSONArray list(Map<Integer, JSONObject> table) throws JSONException {
        JSONArray array = new JSONArray();
        for (JSONObject item : table.values()) {
            array.put(copy(item));
        }
        return array;
    }

    private static JSONObject copy(JSONObject object) throws JSONException {
        return new JSONObject(object.toString());
    }

    private static Object copyValue(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            return copy((JSONObject) value);
        }
        return value instanceof JSONArray ? new JSONArray(value.toString()) : value;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private void log(String text) {
        if (verbose) {
            System.out.println("[hub] " + text);
        }
    }

    private static Thread daemon(String threadName, Runnable body) {
        Thread thread = new Thread(body, threadName);
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    private static void closeQuietly(java.io.Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException ignored) {
            // already closed
        }
    }

    private void closeSessions() {
        for (Session session : sessions) {
            session.close();
        }
    }
    // endregion

    // region Network
    private void acceptLoop() {
        while (running) {
            try {
                Session session = new Session(server.accept());
                sessions.add(session);
                daemon("hub-client", session);
            } catch (IOException e) {
                if (running) {
                    log("accept: " + e);
                }
            }
        }
    }

    private void discoveryLoop() {
        byte[] buffer = new byte[2048];
        while (running) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                udp.receive(packet);
                JSONObject probe = new JSONObject(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8).trim());
                if (!"Discover".equals(probe.optString("Service"))) {
                    continue;
                }
                String reply;
                synchronized (this) {
                    reply = ascii(new JSONObject().put("Service", "DiscoverResponse").put("ID", probe.optInt("ID", 0))
                            .put("Port", getPort()).put("Model", info.optString("Model")).put("MACAddress", info.optString("MACAddress"))
                            .put("Name", name).toString()) + "\n";
                }
                byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
                udp.send(new DatagramPacket(bytes, bytes.length, packet.getSocketAddress()));
                log("discovery from " + packet.getSocketAddress());
            } catch (JSONException e) {
                log("bad discovery probe");
            } catch (IOException e) {
                if (running) {
                    log("discovery: " + e);
                }
            }
        }
    }

    private final class Session implements Runnable {
        private final Socket socket;
        private final OutputStream out;

        Session(Socket socket) throws IOException {
            this.socket = socket;
            this.out = socket.getOutputStream();
        }

        synchronized void send(JSONObject message) {
            try {
                out.write((ascii(message.toString()) + "\n").getBytes(StandardCharsets.US_ASCII));
                out.flush();
                log("-> " + message);
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            sessions.remove(this);
            closeQuietly(socket);
        }

        @Override
        public void run() {
            try (InputStream in = new BufferedInputStream(socket.getInputStream())) {
                ByteArrayOutputStream line = new ByteArrayOutputStream();
                boolean tooBig = false;
                for (int c; (c = in.read()) >= 0; ) {
                    if (c == '\n') {
                        String text = new String(line.toByteArray(), StandardCharsets.UTF_8);
                        if (tooBig) {
                            try {
                                tooBig(text);
                            } catch (JSONException e) {
                                log("oversized request: " + e);
                            }
                        } else if (!text.isEmpty()) {
                            handle(this, text);
                        }
                        line.reset();
                        tooBig = false;
                    } else if (c != '\r' && c != 0) {
                        if (line.size() < MAX_MESSAGE) {
                            line.write(c);
                        } else {
                            tooBig = true;
                        }
                    }
                }
            } catch (IOException e) {
                log("client: " + e);
            } finally {
                close();
            }
        }

        /** An oversized request gets error 1004 if its ID can be read from its start. */
        private void tooBig(String start) throws JSONException {
            Matcher id = ID_FIELD.matcher(start);
            if (id.find()) {
                Matcher service = SERVICE_FIELD.matcher(start);
                send(new JSONObject().put("Service", service.find() ? service.group(1) : "").put("ID", Integer.parseInt(id.group(1)))
                        .put("Status", "Error").put("ErrorCode", 1004).put("ErrorText", "JSON packet too big"));
            }
        }
    }
    // endregion

    /** Runs the hub until stdin ends: {@code StandInHub [--port N] [--data hub.json]}; type "help" for commands. */
    public static void main(String[] args) throws Exception {
        int port = DEFAULT_PORT;
        File data = null;
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("--port")) {
                port = Integer.parseInt(args[i + 1]);
            } else if (args[i].equals("--data")) {
                data = new File(args[i + 1]);
            }
        }
        if (data == null && new File("stubs/standin/hub/hub.json").isFile()) {
            data = new File("stubs/standin/hub/hub.json");
        }
        StandInHub hub = start(port, data);
        hub.verbose = true;
        System.out.println("Stand-in hub on port " + hub.getPort() + " (TCP and UDP). Type 'help'.");
        BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = stdin.readLine()) != null; ) {
            String[] w = line.trim().split("\\s+", 3);
            try {
                switch (w[0]) {
                    case "pair":
                        System.out.println("ZID " + hub.pairLight(w.length > 2 ? w[2] : null, w.length > 1 && !w[1].equals("-") ? w[1] : null));
                        break;
                    case "repair":
                        System.out.println(hub.repairLight(Integer.parseInt(w[1])));
                        break;
                    case "switch":
                        System.out.println(hub.pressSwitch(Integer.parseInt(w[1]), w.length > 2 && w[2].equals("on")));
                        break;
                    case "update":
                        hub.makeUpdateAvailable(w.length > 1 ? w[1] : "3.1.0", w.length > 2 ? w[2] : "");
                        System.out.println("update available; the app's CheckForUpdate downloads it");
                        break;
                    case "controller":
                        System.out.println("SCID " + hub.addSceneController(w.length > 1 ? line.trim().substring(11).trim() : null));
                        break;
                    case "state":
                        System.out.println(new JSONObject().put("SystemInfo", hub.systemInfo()).put("SystemProperties", hub.systemProperties())
                                .put("Zones", hub.zones()).put("Scenes", hub.scenes()).put("SceneControllers", hub.sceneControllers()).toString(2));
                        break;
                    case "quit":
                        hub.stop();
                        return;
                    case "":
                        break;
                    default:
                        System.out.println("commands: pair [Dimmer|Switch|-] [name] (AddALight on) | repair <zid> | switch <zid> on|off"
                                + " | update [version] [notes] | controller [name] (AddASceneController on) | state | quit");
                }
            } catch (RuntimeException e) {
                System.out.println("error: " + e);
            }
        }
        hub.stop();
    }
}
