package us.bridanix.lighting;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import standin.cloud.StandInCloud;
import standin.cloud.StandInCloudServer;
import standin.hub.StandInHub;
import us.bridanix.lighting.ui.MainActivity;

/**
 * Starts the hub stand-in on this machine (port 2112; surefire points discovery at 127.0.0.1) with fresh data
 * for each test, writes the app's config.txt so that the cloud pages, the cloud check and the sun-times page are
 * the stand-ins on this machine, and lets the main looper run while the native client talks to the hub.
 * The app reads config.txt once per process, so every test writes the same one.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HubTestBase {
    /** Client id (also the crash reporter's app id, which must be hex) the cloud stand-in knows. */
    public static final String CLIENT_ID = "5e1f0c2a9b3d4e6f8a7b6c5d4e3f2a1b";
    protected static StandInCloudServer cloudServer;
    protected static HttpServer sunTimesServer;
    protected StandInHub hub;

    @Before
    public void startHub() throws Exception {
        if (Boolean.getBoolean("test.log")) {
            org.robolectric.shadows.ShadowLog.stream = System.out;
        }
        startWebStandIns();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File dir = new File(Environment.getExternalStorageDirectory(), "Bridanix/RFLC");
        dir.mkdirs();
        Files.write(new File(dir, "config.txt").toPath(), ("ClientId " + CLIENT_ID + "\n"
                + "CloudAccountsUrl " + cloudServer.getBaseUrl() + "\n"
                + "CloudReachabilityHost 127.0.0.1\n"
                + "SunTimesUrl http://127.0.0.1:" + sunTimesServer.getAddress().getPort() + "/sun.html\n")
                .getBytes(StandardCharsets.UTF_8));
        StandInCloud.load(StandInCloud.DEFAULT_FILE);
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        hub = StandInHub.start(StandInHub.DEFAULT_PORT, new File("stubs/standin/hub/hub.json"));
        useThisTestsClientAndFreshPreferences();
    }

    /**
     * PreferenceUtils and SystemPropertyUtils keep the Application they first saw in static final fields (one per
     * process on a phone); Robolectric makes a new Application per test but keeps the classes. So that each test
     * starts with empty preferences and reaches its own hub, the preferences they hold are emptied and the
     * Application they hold gets this test's Client (static finals may be compiled in, so they are not rewritten).
     */
    private static void useThisTestsClientAndFreshPreferences() throws ReflectiveOperationException {
        Field held = us.bridanix.lighting.utils.SystemPropertyUtils.class.getDeclaredField("app");
        held.setAccessible(true);
        Field client = Application.class.getDeclaredField("client");
        client.setAccessible(true);
        client.set(held.get(null), Application.getInstance().getClient());
        for (String key : us.bridanix.lighting.utils.PreferenceUtils.getAll(null).keySet()) {
            us.bridanix.lighting.utils.PreferenceUtils.putString(key, null, null);
        }
    }

    private static synchronized void startWebStandIns() throws IOException {
        if (cloudServer == null) {
            cloudServer = StandInCloudServer.start(0);
            sunTimesServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            sunTimesServer.createContext("/sun.html", exchange -> {
                byte[] page = ("<html><body><table><tr><td>Sunrise</td><td>06:42</td></tr>"
                        + "<tr><td>Sunset</td><td>19:58</td></tr></table></body></html>").getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, page.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(page);
                }
            });
            sunTimesServer.start();
        }
    }

    @After
    public void stopHub() {
        Application app = Application.getInstance();
        if (app != null && app.getClient() != null) {
            app.getClient().disconnectClient();
        }
        hub.stop();
        // LocalBroadcastManager is a process-wide singleton: drop this test's receivers so the next test starts clean.
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication());
        for (String name : new String[] {"mReceivers", "mActions", "mPendingBroadcasts"}) {
            try {
                Field field = LocalBroadcastManager.class.getDeclaredField(name);
                field.setAccessible(true);
                Object collection = field.get(manager);
                collection.getClass().getMethod("clear").invoke(collection);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Starts MainActivity as the launcher does and waits until the app shows the connected screen. */
    protected MainActivity startConnected() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor("the connected screen", () -> Application.getInstance().getAppState() == Application.AppState.Connected
                && activity.findViewById(android.R.id.tabhost) != null);
        return activity;
    }

    /** Runs the main looper (and its clock) until the condition holds, for at most 30 seconds. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** The texts of the visible text views under a view, in layout order. */
    public static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                texts.addAll(visibleTexts(group.getChildAt(i)));
            }
        }
        return texts;
    }
}
