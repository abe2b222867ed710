package us.bridanix.lighting.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import standin.hub.StandInHub;
import us.bridanix.lighting.Application;
import us.bridanix.lighting.HubTestBase;
import us.bridanix.lighting.client.command.SetZonePropertiesCommand;
import us.bridanix.lighting.client.model.Property;
import us.bridanix.lighting.client.model.PropertyList;
import us.bridanix.lighting.client.model.Zone;

public class ClientTest extends HubTestBase {

    /**
     * Calls waitFor with a condition that is already true before determineAppState, then polls
     * until the app state is Connected, so the returned client is the one that finished
     * connecting.
     */
    private Client connect() {
        Application app = Application.getInstance();
        waitFor("the start", () -> true);
        app.determineAppState();
        waitFor("connected", () -> app.getAppState() == Application.AppState.Connected);
        return app.getClient();
    }

    @Test
    public void discoversTheHubConnectsAndSwitchesAZoneOn() {
        Client client = connect();

        // The client's zone list must have one entry per zone in the hub's stub data, with zone 0
        // named Kitchen and switched off.
        assertEquals(hub.zones().length(), client.getZoneList().size());
        assertEquals("Kitchen", client.getZone(0).getName());
        assertFalse(client.getZone(0).isPowerOn());

        List<String> actions = new ArrayList<>();
        // The same receiver serves as the dispatch callback and as a local broadcast receiver, so
        // actions records both replies in the order they arrive.
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                actions.add(intent.getAction());
            }
        };
        SetZonePropertiesCommand on = new SetZonePropertiesCommand(0, new Property(Zone.POWER_KEY, true));
        assertTrue(client.dispatchCommand(on, receiver));
        // Waits first for the hub's stored Power flag and then for the client's copy, so the
        // change is checked in both directions.
        waitFor("the hub's zone on", () -> hub.zone(0).optJSONObject("PropertyList").optBoolean("Power"));
        waitFor("the change back in the client", () -> client.getZone(0).isPowerOn());

        // a reply injected as in remote mode, a successful RunScene whose command text does not parse
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(receiver, new IntentFilter("ACTION_RESPONSE-77"));
        client.broadcastResponse(77, "-", "{\"ID\":1,\"Service\":\"RunScene\",\"Status\":\"Success\"}");
        // Expects exactly two actions: the command's reply, named after its app context id, and
        // then the injected one numbered 77.
        waitFor("both replies", () -> actions.size() == 2);
        assertEquals(Arrays.asList("ACTION_RESPONSE-" + on.getAppContextId(), "ACTION_RESPONSE-77"), actions);
    }

    @Test
    public void aHubThatGoesAwayIsFoundAgain() throws Exception {
        Client client = connect();

        // Stops the hub and waits until the client leaves Connected. A new hub on the default port
        // with the same stub must then be found again without any help from the test.
        hub.stop();
        waitFor("the drop", () -> client.getConnectionState() != Client.ConnectionState.Connected);
        hub = StandInHub.start(StandInHub.DEFAULT_PORT, new File("stubs/standin/hub/hub.json"));
        waitFor("connected again", () -> Application.getInstance().getAppState() == Application.AppState.Connected);
        assertEquals(hub.zones().length(), client.getZoneList().size());
    }

    @Test
    public void anErrorResponseReachesTheCallerAsAFailure() {
        Client client = connect();
        AtomicReference<Response> failure = new AtomicReference<>();
        // Gives zone 0 the name of zone 1. The hub refuses the duplicate with ErrorCode 1007,
        // which getErrorMessage maps to the duplicate-name string, and zone 0 keeps Kitchen.
        PropertyList name = new PropertyList();
        name.putProperty(new Property(Zone.nameKey, client.getZone(1).getName()));

        // Only onFailure is overridden, so failure is set only when the reply is reported as a
        // failure.
        client.dispatchCommand(new SetZonePropertiesCommand(0, name), new ResponseCallback((android.app.Activity) null, "test") {
            @Override
            public void onFailure(Command command, Response response) {
                failure.set(response);
            }
        });
        waitFor("the failure", () -> failure.get() != null);

        assertEquals(1007, failure.get().optInt("ErrorCode"));
        assertEquals(RuntimeEnvironment.getApplication().getString(us.bridanix.lighting.R.string.error_duplicate_zone_name),
                failure.get().getErrorMessage(RuntimeEnvironment.getApplication()));
        assertEquals("Kitchen", client.getZone(0).getName());
    }
}
