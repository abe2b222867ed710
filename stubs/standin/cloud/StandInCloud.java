// Stand-in for the ARTIK cloud service (not a library: a plain stand-in that lets the app's remote code run).
// In-process: the cloud.artik SDK stand-in calls it. It plays the sign-in service (tokens) and the server that
// commands the hub and its devices, with the accounts, devices and state read from a small JSON file
// (stubs/standin/cloud/cloud.json by default). StandInCloudServer puts the sign-in pages on a loopback port.
// Fixture accounts in cloud.json (only password hashes are stored): owner@example.test / owner-pass-1 owns hub-1
// with lights z-kitchen (dimmer), z-porch (switch), z-blind (shade) and scene s-evening; other@example.test /
// other-pass-2 owns hub-2 and z-garage. clientId and redirectUri are the app's defaults.
package standin.cloud;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cloud.artik.client.ApiCallback;
import cloud.artik.client.ApiException;
import cloud.artik.model.Action;
import cloud.artik.model.Actions;
import cloud.artik.model.Device;
import cloud.artik.model.MessageOut;
import cloud.artik.model.RefreshTokenResponse;
import cloud.artik.model.SnapshotResponse;
import cloud.artik.model.SnapshotResponses;
import cloud.artik.model.TokenInfo;
import cloud.artik.model.User;

public class StandInCloud {
    public static final String FILE_PROPERTY = "standin.cloud.file";
    public static final String DEFAULT_FILE = "stubs/standin/cloud/cloud.json";
    private static final Map<String, List<String>> NO_HEADERS = Collections.emptyMap();
    private static final List<String> ACTIONS =
            Arrays.asList("setOn", "setOff", "setLevel", "execute", "downloadFirmware", "updateFirmware");
    private static StandInCloud instance;

    /** One firehose subscriber (the SDK's FirehoseWebSocket). */
    public interface Firehose {
        void onMessage(MessageOut message);

        void onDrop(int code, String reason);
    }

    /** The work of one REST call; it runs on the worker thread. */
    public interface Call<T> {
        T run() throws ApiException;
    }

    private static class Account {
        String id, email, passwordSha256, fullName;
        long createdOn;
    }

    private static class Dev {
        Device device = new Device();
        Map<String, Object> state = new LinkedHashMap<String, Object>();
        JSONArray members; // scenes only: [{device, field: value...}]
        long ts;
    }

    private static class Token {
        String uid, pair;
        boolean refresh;
        long expiresAt;
    }

    private static class Sub {
        Firehose firehose;
        String uid, token;
        List<String> sdids, sdtids;

        boolean wants(Device d) {
            return uid.equals(d.getUid()) && (sdids == null || sdids.contains(d.getId()))
                    && (sdtids == null || sdtids.contains(d.getDtid()));
        }
    }

    private final String clientId;
    private final String redirectUri;
    private long tokenLifetimeSeconds;
    private final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
    private final Map<String, Dev> devices = new LinkedHashMap<String, Dev>();
    private final Map<String, Token> tokens = new HashMap<String, Token>();
    private final List<Sub> subscribers = new CopyOnWriteArrayList<Sub>();
    private final SecureRandom random = new SecureRandom();
    private final ThreadPoolExecutor worker = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS,
            new LinkedBlockingQueue<Runnable>(), r -> {
                Thread t = new Thread(r, "standin-cloud");
                t.setDaemon(true);
                return t;
            });
    private long clockOffset = 0;
    private Integer failNext = null;
    private int nextId = 1;

    /** The running stand-in; loaded on first use from the file named by -Dstandin.cloud.file (default DEFAULT_FILE). */
    public static synchronized StandInCloud get() {
        if (instance == null) {
            load(System.getProperty(FILE_PROPERTY, DEFAULT_FILE));
        }
        return instance;
    }

    /** Replaces the running stand-in with a fresh one read from path (tests call this to reset all state). */
    public static synchronized StandInCloud load(String path) {
        try (Scanner in = new Scanner(new File(path), "UTF-8")) {
            StandInCloud cloud = new StandInCloud(new JSONObject(in.useDelimiter("\\A").next()));
            if (instance != null) {
                instance.worker.shutdownNow();
            }
            instance = cloud;
            return cloud;
        } catch (FileNotFoundException | JSONException e) {
            throw new IllegalStateException("cloud stand-in: cannot load " + new File(path).getAbsolutePath(), e);
        }
    }

    private StandInCloud(JSONObject json) throws JSONException {
        clientId = json.getString("clientId");
        redirectUri = json.getString("redirectUri");
        tokenLifetimeSeconds = json.getLong("tokenLifetimeSeconds");
        JSONArray users = json.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            JSONObject u = users.getJSONObject(i);
            Account a = new Account();
            a.id = u.getString("id");
            a.email = u.getString("email");
            a.passwordSha256 = u.getString("passwordSha256").toLowerCase();
            a.fullName = u.optString("fullName");
            a.createdOn = u.optLong("createdOn");
            accounts.put(a.id, a);
        }
        JSONArray list = json.getJSONArray("devices");
        for (int i = 0; i < list.length(); i++) {
            JSONObject d = list.getJSONObject(i);
            Dev dev = new Dev();
            dev.device.setId(d.getString("id"));
            dev.device.setUid(d.getString("uid"));
            dev.device.setDtid(d.getString("dtid"));
            dev.device.setName(d.getString("name"));
            JSONObject state = d.optJSONObject("state");
            for (Iterator<String> keys = state == null ? null : state.keys(); keys != null && keys.hasNext(); ) {
                String key = keys.next();
                dev.state.put(key, state.get(key));
            }
            dev.members = d.optJSONArray("members");
            dev.ts = now();
            devices.put(dev.device.getId(), dev);
        }
    }

    // ---------------------------------------------------------------- sign-in service

    /**
     * The sign-in page's answer (OAuth2 implicit grant): the redirect URI with the new tokens, or with
     * error=access_denied for a wrong e-mail or password (no token is issued), or error=unauthorized_client for
     * a client id that is not the app's. Null when redirectUri is not the app's: there is nowhere to send it.
     */
    public synchronized String authorize(String clientId, String redirectUri, String state, String email,
                                         String password) {
        if (!this.redirectUri.equals(redirectUri)) {
            return null;
        }
        String result;
        Account account = null;
        for (Account a : accounts.values()) {
            if (a.email.equalsIgnoreCase(String.valueOf(email))) {
                account = a;
            }
        }
        if (!this.clientId.equals(clientId)) {
            result = "error=unauthorized_client";
        } else if (account == null || password == null || !account.passwordSha256.equals(sha256(password))) {
            result = "error=access_denied";
        } else {
            String[] pair = issue(account.id);
            result = "access_token=" + pair[0] + "&refresh_token=" + pair[1] + "&expires_in=" + tokenLifetimeSeconds
                    + "&token_type=bearer";
        }
        try {
            return redirectUri + "#" + result + (state == null ? "" : "&state=" + URLEncoder.encode(state, "UTF-8"));
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Revokes one access or refresh token; false if it is not one the stand-in holds. */
    public synchronized boolean revoke(String token) {
        return token != null && tokens.remove(token) != null;
    }

    /** A new token pair for the refresh token; the old pair stops working. 400 for anything else. */
    public synchronized RefreshTokenResponse refresh(String grantType, String refreshToken) throws ApiException {
        injectedFailure();
        Token t = refreshToken == null ? null : tokens.get(refreshToken);
        if (!"refresh_token".equals(grantType) || t == null || !t.refresh) {
            throw new ApiException(400, "invalid_grant");
        }
        tokens.remove(refreshToken);
        tokens.remove(t.pair);
        String[] pair = issue(t.uid);
        return new RefreshTokenResponse(pair[0], tokenLifetimeSeconds, pair[1]);
    }

    public synchronized TokenInfo tokenInfo(String accessToken) throws ApiException {
        userOf(accessToken);
        return new TokenInfo((int) ((tokens.get(accessToken).expiresAt - now()) / 1000));
    }

    private String[] issue(String uid) {
        String[] pair = {newToken(), newToken()};
        for (int i = 0; i < 2; i++) {
            Token t = new Token();
            t.uid = uid;
            t.refresh = i == 1;
            t.expiresAt = t.refresh ? Long.MAX_VALUE : now() + tokenLifetimeSeconds * 1000;
            t.pair = pair[1 - i];
            tokens.put(pair[i], t);
        }
        return pair;
    }

    /** The user an access token belongs to: 401 for a token the stand-in did not issue, or expired or revoked. */
    private String userOf(String accessToken) throws ApiException {
        injectedFailure();
        Token t = accessToken == null ? null : tokens.get(accessToken);
        if (t == null || t.refresh || t.expiresAt <= now()) {
            throw new ApiException(401, "Unauthorized");
        }
        return t.uid;
    }

    // ---------------------------------------------------------------- users and devices

    public synchronized User getSelf(String accessToken) throws ApiException {
        Account a = accounts.get(userOf(accessToken));
        return new User(a.id, a.email, a.fullName, a.createdOn);
    }

    /** The user's devices in file order (then in order of adding); 403 for another user's id. */
    public synchronized List<Device> getUserDevices(String accessToken, String uid) throws ApiException {
        if (!userOf(accessToken).equals(uid)) {
            throw new ApiException(403, "Forbidden");
        }
        List<Device> list = new ArrayList<Device>();
        for (Dev d : devices.values()) {
            if (d.device.getUid().equals(uid)) {
                list.add(copy(d.device));
            }
        }
        return list;
    }

    public synchronized Device addDevice(String accessToken, Device device) throws ApiException {
        String uid = userOf(accessToken);
        if (device == null || device.getDtid() == null || device.getName() == null) {
            throw new ApiException(400, "Bad Request");
        }
        if (!uid.equals(device.getUid())) {
            throw new ApiException(403, "Forbidden");
        }
        Dev d = new Dev();
        d.device.setId("d-" + nextId++);
        d.device.setUid(uid);
        d.device.setDtid(device.getDtid());
        d.device.setName(device.getName());
        d.ts = now();
        devices.put(d.device.getId(), d);
        return copy(d.device);
    }

    /** Renames the device (only the name can change). */
    public synchronized Device updateDevice(String accessToken, String did, Device device) throws ApiException {
        Dev d = owned(userOf(accessToken), did);
        if (device != null && device.getName() != null) {
            d.device.setName(device.getName());
        }
        return copy(d.device);
    }

    private Dev owned(String uid, String did) throws ApiException {
        Dev d = did == null ? null : devices.get(did);
        if (d == null || !d.device.getUid().equals(uid)) {
            throw new ApiException(404, "Not Found");
        }
        return d;
    }

    private static Device copy(Device d) {
        Device c = new Device();
        c.setId(d.getId());
        c.setUid(d.getUid());
        c.setDtid(d.getDtid());
        c.setName(d.getName());
        return c;
    }

    // ---------------------------------------------------------------- messages: state, actions, firehose

    /** Latest value of every field of each listed device, in request order: field -> {"value": v[, "ts": t]}. */
    public synchronized SnapshotResponses snapshots(String accessToken, String sdids, boolean includeTimestamp)
            throws ApiException {
        String uid = userOf(accessToken);
        SnapshotResponses result = new SnapshotResponses();
        for (String sdid : sdids.split(",")) {
            Dev d = owned(uid, sdid.trim());
            Map<String, Object> data = new LinkedHashMap<String, Object>();
            for (Map.Entry<String, Object> e : d.state.entrySet()) {
                Map<String, Object> field = new HashMap<String, Object>();
                field.put("value", e.getValue());
                if (includeTimestamp) {
                    field.put("ts", d.ts);
                }
                data.put(e.getKey(), field);
            }
            result.getData().add(new SnapshotResponse(data));
        }
        return result;
    }

    /**
     * Plays the hub: applies the actions to the target device's state and queues the firehose messages that
     * report each change (the device's whole state); they go out on the worker thread after the caller's reply.
     * setOn/setOff -> state; setLevel{level} -> level, state = level > 0; execute (scene) -> running true, each
     * member's fields, running false; downloadFirmware -> Downloading, 0/50/100 %, Ready; updateFirmware ->
     * Installing, then firmwareVersion = newFirmwareVersion and None. Returns the message id.
     */
    public synchronized String sendActions(String accessToken, Actions actions) throws ApiException {
        final String uid = userOf(accessToken);
        if (actions == null || actions.getDdid() == null || actions.getData() == null) {
            throw new ApiException(400, "Bad Request");
        }
        Dev target = owned(uid, actions.getDdid());
        for (Action a : actions.getData().getActions()) {
            if (!ACTIONS.contains(a.getName()) || ("execute".equals(a.getName()) && target.members == null)
                    || ("setLevel".equals(a.getName()) && !(a.getParameters().get("level") instanceof Number))) {
                throw new ApiException(400, "Bad action " + a.getName() + " " + a.getParameters());
            }
        }
        final List<Object[]> out = new ArrayList<Object[]>();
        for (Action a : actions.getData().getActions()) {
            apply(target, a.getName(), a.getParameters(), out);
        }
        worker.execute(() -> deliver(out));
        return "mid-" + nextId++;
    }

    private void apply(Dev d, String action, Map<String, Object> parameters, List<Object[]> out) {
        switch (action) {
            case "setOn":
            case "setOff":
                change(d, out, "state", action.equals("setOn"));
                break;
            case "setLevel":
                int level = (int) Math.round(((Number) parameters.get("level")).doubleValue());
                change(d, out, "level", level, "state", level > 0);
                break;
            case "execute":
                change(d, out, "running", true);
                for (int i = 0; i < d.members.length(); i++) {
                    JSONObject m = d.members.optJSONObject(i);
                    Dev member = devices.get(m.optString("device"));
                    List<Object> fields = new ArrayList<Object>();
                    for (Iterator<String> keys = m.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        if (!key.equals("device")) {
                            fields.add(key);
                            fields.add(m.opt(key));
                        }
                    }
                    if (member != null) {
                        change(member, out, fields.toArray());
                    }
                }
                change(d, out, "running", false);
                break;
            case "downloadFirmware":
                change(d, out, "updateFirmwareState", "Downloading", "updateFirmwareDownloadInfo", 0);
                change(d, out, "updateFirmwareDownloadInfo", 50);
                change(d, out, "updateFirmwareDownloadInfo", 100);
                change(d, out, "updateFirmwareState", "Ready");
                break;
            case "updateFirmware":
                change(d, out, "updateFirmwareState", "Installing");
                change(d, out, "firmwareVersion", d.state.get("newFirmwareVersion"), "updateFirmwareState", "None");
                break;
        }
    }

    private void change(Dev d, List<Object[]> out, Object... fields) {
        for (int i = 0; i + 1 < fields.length; i += 2) {
            d.state.put((String) fields[i], fields[i + 1]);
        }
        d.ts = now();
        MessageOut message = new MessageOut(d.device.getId(), new LinkedHashMap<String, Object>(d.state));
        out.add(new Object[] {copy(d.device), message});
    }

    private void deliver(List<Object[]> out) {
        for (Object[] e : out) {
            for (Sub s : subscribers) {
                if (s.wants((Device) e[0]) && honours(s.token)) {
                    s.firehose.onMessage((MessageOut) e[1]);
                }
            }
        }
    }

    /** A firehose opened with a token that has since been refreshed, revoked or has expired gets nothing. */
    private synchronized boolean honours(String accessToken) {
        Token t = tokens.get(accessToken);
        return t != null && t.expiresAt > now();
    }

    /**
     * Opens a firehose for the token's user: every device of the user (uid), or only sdid / the sdids list /
     * the sdtids device types. 401 for a bad token, 403 for another user's uid.
     */
    public synchronized void subscribe(String accessToken, String uid, String sdid, String sdids, String sdtids,
                                       Firehose firehose) throws ApiException {
        String owner = userOf(accessToken);
        if (uid != null && !uid.equals(owner)) {
            throw new ApiException(403, "Forbidden");
        }
        if (uid == null && sdid == null && sdids == null && sdtids == null) {
            throw new ApiException(400, "Bad Request");
        }
        Sub s = new Sub();
        s.firehose = firehose;
        s.uid = owner;
        s.token = accessToken;
        s.sdids = sdid != null ? Arrays.asList(sdid) : sdids != null ? Arrays.asList(sdids.split(",")) : null;
        s.sdtids = sdtids != null ? Arrays.asList(sdtids.split(",")) : null;
        subscribers.add(s);
    }

    public void unsubscribe(Firehose firehose) {
        for (Sub s : subscribers) {
            if (s.firehose == firehose) {
                subscribers.remove(s);
            }
        }
    }

    /** Runs an async REST call on the worker thread and answers the callback (200 or the error's code). */
    public <T> void async(final ApiCallback<T> callback, final Call<T> call) {
        worker.execute(() -> {
            T result;
            try {
                result = call.run();
            } catch (ApiException e) {
                callback.onFailure(e, e.getCode(), NO_HEADERS);
                return;
            }
            callback.onSuccess(result, 200, NO_HEADERS);
        });
    }

    // ---------------------------------------------------------------- test hooks

    /** A copy of a device's current state (what the hub last reported). */
    public synchronized Map<String, Object> getState(String deviceId) {
        return new LinkedHashMap<String, Object>(devices.get(deviceId).state);
    }

    /** Sends a message from a device as the hub would (e.g. {changeType: 1} from the hub); it is stored as state. */
    public synchronized void emit(String deviceId, Map<String, Object> data) {
        Dev d = devices.get(deviceId);
        d.state.putAll(data);
        d.ts = now();
        final List<Object[]> out = new ArrayList<Object[]>();
        out.add(new Object[] {copy(d.device), new MessageOut(deviceId, new LinkedHashMap<String, Object>(data))});
        worker.execute(() -> deliver(out));
    }

    /** The next REST call or firehose connect fails with this code (0 = no connection, -1 = socket closed). */
    public synchronized void failNext(int code) {
        failNext = code;
    }

    private void injectedFailure() throws ApiException {
        if (failNext != null) {
            int code = failNext;
            failNext = null;
            throw new ApiException(code, "injected failure");
        }
    }

    /** Drops every open firehose with this error code (-1 = read timeout, which the app answers by reconnecting). */
    public void dropSockets(final int code) {
        worker.execute(() -> {
            for (Sub s : subscribers) {
                subscribers.remove(s);
                s.firehose.onDrop(code, "dropped by the stand-in");
            }
        });
    }

    /** Moves the stand-in's clock (token expiry) forward. */
    public synchronized void advanceClock(long millis) {
        clockOffset += millis;
    }

    public synchronized void setTokenLifetimeSeconds(long seconds) {
        tokenLifetimeSeconds = seconds;
    }

    /** Blocks until the worker thread has run everything queued, including work queued meanwhile. */
    public void drain() throws InterruptedException {
        try {
            while (!worker.submit(() -> worker.getQueue().isEmpty()).get()) {
            }
        } catch (java.util.concurrent.ExecutionException e) {
            throw new IllegalStateException(e);
        }
    }

    private long now() {
        return System.currentTimeMillis() + clockOffset;
    }

    private String newToken() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        return hex(bytes);
    }

    private static String sha256(String text) {
        try {
            return hex(MessageDigest.getInstance("SHA-256").digest(text.getBytes("UTF-8")));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder s = new StringBuilder();
        for (byte b : bytes) {
            s.append(String.format("%02x", b & 0xff));
        }
        return s.toString();
    }
}
