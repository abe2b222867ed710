package us.bridanix.lighting.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.EditText;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.hub.StandInHub;
import us.bridanix.lighting.Application;
import us.bridanix.lighting.HubTestBase;
import us.bridanix.lighting.R;
import us.bridanix.lighting.client.Command;
import us.bridanix.lighting.error.ErrorManager;

public class StartupTest extends HubTestBase {

    @Test
    public void startsFindsTheHubAndShowsItsTabs() {
        MainActivity activity = startConnected();
        // the hub has shades, so the lights tab reads "Devices"
        assertTrue(visibleTexts(activity.findViewById(android.R.id.tabs))
                .containsAll(Arrays.asList("Home", "Devices", "Scenes", "Settings")));
        // One local connection to the hub is expected once the tabs are shown.
        assertEquals(1, hub.getClientCount());
    }

    @Test
    public void aRecreatedScreenLeavesNoOldTabHostListening() throws Exception {
        // Counts the receivers for ACTION_ZONES_CHANGED before and after a recreate. An equal
        // count shows the old tab host stopped listening.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        waitFor("the tabs", () -> controller.get().findViewById(android.R.id.tabhost) != null);
        int listening = zoneListeners();
        controller.recreate(); // e.g. a rotation
        waitFor("the tabs again", () -> controller.get().findViewById(android.R.id.tabhost) != null);
        assertEquals(listening, zoneListeners());
    }

    private static int zoneListeners() throws Exception {
        // Reads the private mActions map of LocalBroadcastManager by reflection and returns the
        // number of receivers registered for ACTION_ZONES_CHANGED.
        Field actions = LocalBroadcastManager.class.getDeclaredField("mActions");
        actions.setAccessible(true);
        return ((java.util.Map<String, java.util.List<?>>) actions.get(LocalBroadcastManager.getInstance(
                RuntimeEnvironment.getApplication()))).get("ACTION_ZONES_CHANGED").size();
    }

    @Test
    public void whenTheHubGoesAwayShowsNotDiscoveredAndItsManualLink() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // on a phone the remote-setup check (LoginActivity, started once connected) runs and returns
        waitFor("the remote-setup check", () -> shadowOf(activity).peekNextStartedActivity() != null);
        // Takes the activity through the lifecycle steps of returning from the started check, so
        // it is resumed again before the hub stops.
        controller.pause().stop().restart().start().resume();
        hub.stop();
        waitFor("the not-discovered screen", () -> screen(activity) instanceof NotDiscoveredFragment);
        // The manual link must open a browser intent with the online manual URL. The app state
        // must stay Discovering behind the screen.
        activity.findViewById(R.id.read_manual_online).performClick();
        assertBrowserOpens(activity, R.string.online_manual_url);
        // discovery goes on behind the screen
        assertEquals(Application.AppState.Discovering, Application.getInstance().getAppState());
    }

    @Test
    public void withNoHubEverFoundOffersTheHelpLink() {
        // The hub is stopped before launch, so no hub is ever found, and the help link appears
        // once the app gives up waiting.
        hub.stop();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View help = activity.findViewById(R.id.having_trouble_connecting_link);
        waitFor("the help link", () -> help.getVisibility() == View.VISIBLE);
        help.performClick();
        assertBrowserOpens(activity, R.string.having_trouble_connecting_url);
    }

    @Test
    public void manualConnectionWithABlankOrWrongPortShowsItsError() throws Exception {
        MainActivity activity = startWithHubOffTheDiscoveryPort();
        ManualConnectionFragment dialog = openManualConnection(activity);
        // A blank port gives an alert titled with the connection error.
        type(dialog, "localhost", "");
        tapConnect(dialog);
        AlertDialog blank = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.connection_error), shadowOf(blank).getTitle());

        // The hub no longer listens on DEFAULT_PORT. The test waits for a second alert distinct
        // from the first, then expects the dialog still open, the state Connecting, and no hub
        // clients.
        type(dialog, "localhost", String.valueOf(StandInHub.DEFAULT_PORT));
        tapConnect(dialog);
        waitFor("the error for the wrong port", () -> ShadowAlertDialog.getLatestAlertDialog() != blank);
        assertEquals(activity.getString(R.string.connection_error),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertTrue(dialog.isAdded());
        assertEquals(Application.AppState.Connecting, Application.getInstance().getAppState());
        assertEquals(0, hub.getClientCount());
    }

    @Test
    public void manualConnectionToATypedHostAndPortConnects() throws Exception {
        MainActivity activity = startWithHubOffTheDiscoveryPort();
        ManualConnectionFragment dialog = openManualConnection(activity);
        // With the hub's real port, the tabs appear, the dialog is dismissed, and the hub has one
        // client.
        type(dialog, "localhost", String.valueOf(hub.getPort()));
        tapConnect(dialog);
        waitFor("the connected screen", () -> activity.findViewById(android.R.id.tabhost) != null);
        assertFalse(dialog.isAdded());
        assertEquals(1, hub.getClientCount());
    }

    @Test
    public void withoutWifiShowsTheNoWifiScreenThenConnectsWhenWifiReturns() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the same network info can be restored after the no-Wi-Fi screen is checked.
        NetworkInfo wifi = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor("the no-wifi screen", () -> screen(activity) instanceof ConnectingNoWifiFragment);
        // With no network, the Remote button is present but INVISIBLE.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.remote_button).getVisibility());

        shadowOf(connectivity).setActiveNetworkInfo(wifi);
        // Restoring the network alone is not enough. The test also sends the connectivity
        // broadcast, and the app must then reach the tabs.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor("the connected screen", () -> activity.findViewById(android.R.id.tabhost) != null);
    }

    @Test
    public void aReadyUpdateShowsTheAlertWhoseYesOpensTheUpdateScreen() {
        MainActivity activity = startConnected();
        // The hub is given an update to 3.1.0, and a CheckForUpdate is sent with no callback. The
        // alert that follows must name that version.
        hub.makeUpdateAvailable("3.1.0", "Fixes");
        // the hub's own check for updates
        Application.getInstance().getClient().dispatchCommand(new Command("CheckForUpdate"), null);
        waitFor("the update alert", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(alert).getMessage().toString().contains("3.1.0"));
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idles the main looper after the Yes tap. Started intents are then skipped until one for
        // UpdateActivity, which must show 3.1.0.
        shadowOf(Looper.getMainLooper()).idle();
        Intent update = shadowOf(activity).getNextStartedActivity();
        while (!update.getComponent().getClassName().equals(UpdateActivity.class.getName())) {
            update = shadowOf(activity).getNextStartedActivity();
        }
        UpdateActivity screen = Robolectric.buildActivity(UpdateActivity.class, update).setup().get();
        assertTrue(visibleTexts(screen.getWindow().getDecorView()).toString().contains("3.1.0"));
    }

    @Test
    public void theHelpAndErrorScreensShowTheirTextsAndLinks() {
        HavingTroubleActivity help = Robolectric.buildActivity(HavingTroubleActivity.class).setup().get();
        assertEquals("Having Trouble?", visibleTexts(help.getWindow().getDecorView()).get(0));
        help.findViewById(R.id.read_manual_online).performClick();
        assertEquals(help.getString(R.string.online_manual_url), shadowOf(help).getNextStartedActivity().getDataString());

        // Error 1300 with AllowBack false. The error screen's texts must appear in this exact
        // order.
        ErrorManager.getInstance().showErrorActivity(1300, "Login failed", "Try again later", false, help);
        ErrorActivity error = Robolectric.buildActivity(ErrorActivity.class,
                shadowOf(help).getNextStartedActivity()).setup().get();
        assertEquals(Arrays.asList("Debug Error", "Login failed", "Error #1300. Quote this number to support.",
                "Try again later", "OK"), visibleTexts(error.getWindow().getDecorView()));
        // without AllowBack, back goes to the home screen and the error stays
        error.onBackPressed();
        assertEquals(Intent.CATEGORY_HOME, shadowOf(error).getNextStartedActivity().getCategories().iterator().next());
        assertFalse(error.isFinishing());
        // Only the dismiss button finishes the error screen.
        error.findViewById(R.id.dismiss_error_button).performClick();
        assertTrue(error.isFinishing());
    }

    private static void assertBrowserOpens(MainActivity activity, int url) {
        // Skips started intents until one with ACTION_VIEW, and checks its data against the string
        // resource url.
        Intent browser = shadowOf(activity).getNextStartedActivity();
        while (!Intent.ACTION_VIEW.equals(browser.getAction())) {
            browser = shadowOf(activity).getNextStartedActivity();
        }
        assertEquals(activity.getString(url), browser.getDataString());
    }

    private static Fragment screen(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    private MainActivity startWithHubOffTheDiscoveryPort() throws Exception {
        hub.stop();
        // Port 0 makes the hub listen on a port the system picks rather than DEFAULT_PORT. The app
        // then stays on ConnectingFragment.
        hub = StandInHub.start(0, new File("stubs/standin/hub/hub.json"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor("the connecting screen", () -> screen(activity) instanceof ConnectingFragment);
        return activity;
    }

    private static ManualConnectionFragment openManualConnection(MainActivity activity) {
        activity.findViewById(R.id.copyrightView).performLongClick();
        waitFor("the manual connection dialog", () -> activity.getSupportFragmentManager()
                .findFragmentByTag("fragment_connection") != null);
        return (ManualConnectionFragment) activity.getSupportFragmentManager().findFragmentByTag("fragment_connection");
    }

    private static void type(ManualConnectionFragment dialog, String host, String port) {
        ((EditText) dialog.getView().findViewById(R.id.hostname_ip_field)).setText(host);
        ((EditText) dialog.getView().findViewById(R.id.port_field)).setText(port);
    }

    private static void tapConnect(ManualConnectionFragment dialog) {
        android.support.v7.widget.Toolbar toolbar = dialog.getView().findViewById(R.id.toolbar);
        // Runs the toolbar's connect menu action as a tap on it would.
        toolbar.getMenu().performIdentifierAction(R.id.connect, 0);
    }
}
