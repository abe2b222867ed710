package us.bridanix.lighting;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.hub.StandInHub;

/**
 * Starts the hub stand-in on this machine (port 2112; surefire points discovery at 127.0.0.1) with fresh data
 * for each test, and lets the main looper run while the native client talks to it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HubTestBase {
    protected StandInHub hub;

    @Before
    public void startHub() throws Exception {
        if (Boolean.getBoolean("test.log")) {
            org.robolectric.shadows.ShadowLog.stream = System.out;
        }
        hub = StandInHub.start(StandInHub.DEFAULT_PORT, new File("stubs/standin/hub/hub.json"));
    }

    @After
    public void stopHub() {
        Application app = Application.getInstance();
        if (app != null && app.getClient() != null) {
            app.getClient().disconnectClient();
        }
        hub.stop();
        // LocalBroadcastManager is a process-wide singleton: drop this test's receivers so the next test starts clean.
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(app);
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

    /** Runs the main looper (and its clock) until the condition holds, for at most 15 seconds. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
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
}
