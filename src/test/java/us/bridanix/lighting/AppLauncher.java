package us.bridanix.lighting;

import org.junit.Test;

import us.bridanix.lighting.ui.MainActivity;

/**
 * The README's start command, {@code mvn -B -q test -Dtest=AppLauncher} (surefire's default includes don't match
 * this name, so {@code mvn test} leaves it out): HubTestBase starts the hub stand-in on this machine, then the app
 * starts under Robolectric as on a phone (Application, then MainActivity), finds the stand-in and connects, and
 * this prints the texts of the views the screen then shows.
 */
public class AppLauncher extends HubTestBase {

    @Test
    public void start() {
        MainActivity activity = startConnected();
        System.out.println("Connected to the hub at " + Application.getInstance().getClient().getRemoteHost()
                + "; the screen shows:");
        for (String text : visibleTexts(activity.getWindow().getDecorView())) {
            System.out.println("  " + text);
        }
    }
}
