package us.bridanix.lighting.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import us.bridanix.lighting.Application;
import us.bridanix.lighting.HubTestBase;
import us.bridanix.lighting.client.command.LevelCommand;
import us.bridanix.lighting.client.model.Property;
import us.bridanix.lighting.client.model.Zone;

public class ClientTest extends HubTestBase {

    @Test
    public void discoversTheHubConnectsAndSwitchesAZoneOn() throws Exception {
        Application app = Application.getInstance();
        Client client = app.getClient();
        waitFor("the start", () -> true);
        app.determineAppState();
        waitFor("connected", () -> app.getAppState() == Application.AppState.Connected);

        assertEquals(hub.zones().length(), client.getZoneList().size());
        assertEquals("Kitchen", client.getZone(0).getName());
        assertTrue(!client.getZone(0).isPowerOn());

        assertTrue(client.dispatchCommand(new LevelCommand(0, new Property(Zone.POWER_KEY, true)), null));
        waitFor("the hub's zone on", () -> hub.zone(0).optJSONObject("PropertyList").optBoolean("Power"));
        waitFor("the change back in the client", () -> client.getZone(0).isPowerOn());
    }
}
