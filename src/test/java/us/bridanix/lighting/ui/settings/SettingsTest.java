/*
 * Checks the settings tab of MainActivity and the update and error screens against the hub object
 * from HubTestBase. Each test starts a connected MainActivity, shows the tab with openSettings and
 * walks into screens with open, which taps a row through tapRow and waits for the tab's container
 * to hold the wanted fragment. settingsScreen finds that container by searching the fragment tree
 * for SettingsTabFragment. row builds rows through the list adapter, so an off-screen row is
 * scrolled in before it is touched. Results are read from the hub, from views and from toasts, and
 * changed statics are reset after each test.
 */
package us.bridanix.lighting.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import standin.hub.StandInHub;
import us.bridanix.lighting.Application;
import us.bridanix.lighting.HubTestBase;
import us.bridanix.lighting.R;
import us.bridanix.lighting.client.Client;
import us.bridanix.lighting.client.command.SetSystemPropertiesCommand;
import us.bridanix.lighting.client.model.Property;
import us.bridanix.lighting.client.model.SystemPropertyKeys;
import us.bridanix.lighting.error.ErrorManager;
import us.bridanix.lighting.ui.ErrorActivity;
import us.bridanix.lighting.ui.MainActivity;
import us.bridanix.lighting.ui.UpdateActivity;

/** The settings tab's jobs, against the hub stand-in. */
public class SettingsTest extends HubTestBase {

    @After
    public void resetStatics() {
        Client.discovering = false;
        MainActivity.remoteMode = false;
        ErrorManager.getInstance().clearErrorLog(RuntimeEnvironment.getApplication());
    }

    @Test
    public void timeZoneChosenInTheListReachesTheHub() {
        MainActivity activity = startConnected();
        Fragment zones = open(activity, openSettings(activity), "Time Zone", TimeZoneFragment.class);
        ((CheckBox) row(zones, "Newfoundland").findViewById(R.id.checkbox)).performClick();
        // Checking the Newfoundland row makes the hub report a TimeZone of -12600, and after back
        // the list row shows that zone's name.
        waitFor("the hub's time zone", () -> hub.systemProperties().optInt("TimeZone") == -12600);
        activity.onBackPressed();
        waitFor("the settings list", () -> settingsScreen(activity) instanceof SettingsListFragment);
        View timeZoneRow = row(settingsScreen(activity), "Time Zone");
        // The row is fetched once and its texts are polled, since its value updates only after the
        // hub replies.
        waitFor("the row's new value", () -> visibleTexts(timeZoneRow).contains("Newfoundland"));
    }

    @Test
    public void daylightSavingSwitchReachesTheHub() {
        MainActivity activity = startConnected();
        ((CompoundButton) row(openSettings(activity), "Daylight Saving Time").findViewById(R.id.switch_view)).performClick();
        waitFor("the hub's daylight saving", () -> hub.systemProperties().optBoolean("DaylightSavingTime"));
    }

    @Test
    public void tappingTheSelectedTabAgainReturnsItToItsRoot() {
        MainActivity activity = startConnected();
        open(activity, openSettings(activity), "Time Zone", TimeZoneFragment.class);
        TabHost tabs = activity.findViewById(android.R.id.tabhost);
        tabs.setCurrentTabByTag("scenes");
        tabs.setCurrentTabByTag("settings");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(settingsScreen(activity) instanceof TimeZoneFragment); // another tab and back keeps the screen
        // Clicking the widget of the tab already shown returns it to the settings list, unlike
        // switching to another tab and back.
        tabs.getTabWidget().getChildAt(tabs.getCurrentTab()).performClick();
        assertTrue(settingsScreen(activity) instanceof SettingsListFragment);
    }

    @Test
    public void locationSavedWithoutASearchKeepsTheLabelAndATypedOneIsSaved() throws Exception {
        MainActivity activity = startConnected();
        Client client = Application.getInstance().getClient();
        // The label Home is set through the client first, so the first Location save without a
        // search can be checked to keep it.
        client.dispatchCommand(new SetSystemPropertiesCommand(new Property(SystemPropertyKeys.locationInfo, "Home")), null);
        waitFor("the app's label", () -> "Home".equals(client.getSystemProperties().getProperty("LocationInfo").asString()));
        View unchanged = open(activity, openSettings(activity), "Location", LocationFragment.class).getView();
        waitFor("the map", () -> unchanged.findViewById(R.id.controls).getVisibility() == View.VISIBLE);
        // Saving without a search must leave LocationInfo as Home on the hub.
        shadowOf(activity).clickMenuItem(R.id.action_save);
        waitFor("the settings list again", () -> settingsScreen(activity) instanceof SettingsListFragment);
        assertEquals("Home", hub.systemProperties().optString("LocationInfo"));

        View screen = open(activity, settingsScreen(activity), "Location", LocationFragment.class).getView();
        waitFor("the map", () -> screen.findViewById(R.id.controls).getVisibility() == View.VISIBLE);
        EditText search = screen.findViewById(R.id.search);
        search.setText("42.5, -71.25");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The field is enabled again when the lookup ends, so the wait marks the result.
        waitFor("the search result", () -> search.isEnabled());
        shadowOf(activity).clickMenuItem(R.id.action_save);
        waitFor("the hub's location", () -> "42.5, -71.25".equals(hub.systemProperties().optString("LocationInfo")));
        JSONObject lat = hub.systemProperties().getJSONObject("Location").getJSONObject("Lat");
        // Latitude 42.5 is stored as 42 degrees and 30 minutes, since 0.5 × 60 = 30.
        assertEquals(Arrays.asList(42, 30), Arrays.asList(lat.getInt("Deg"), lat.getInt("Min")));
        waitFor("the settings list again", () -> settingsScreen(activity) instanceof SettingsListFragment);
    }

    @Test
    public void leavingTheLocationScreenDuringASearch() {
        MainActivity activity = startConnected();
        View screen = open(activity, openSettings(activity), "Location", LocationFragment.class).getView();
        waitFor("the map", () -> screen.findViewById(R.id.controls).getVisibility() == View.VISIBLE);
        List<Runnable> lookups = new ArrayList<>();
        // AsyncTask work is collected instead of run, so the search's lookup is still pending when
        // back leaves the screen.
        ShadowPausedAsyncTask.overrideExecutor(lookups::add);
        EditText search = screen.findViewById(R.id.search);
        search.setText("42.5, -71.25");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        activity.onBackPressed();
        waitFor("the settings list", () -> settingsScreen(activity) instanceof SettingsListFragment);
        // Running the collected lookups and then idling delivers the result after the screen is
        // gone; the test passes when nothing throws.
        lookups.forEach(Runnable::run);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void locationRowWithoutLocationPermissionExplainsInsteadOfOpening() {
        // With fine location denied, tapping Location shows an alert that mentions location, and
        // the list stays on screen.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity activity = startConnected();
        tapRow(openSettings(activity), "Location");
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("location"));
        assertTrue(settingsScreen(activity) instanceof SettingsListFragment);
    }

    @Test
    public void updateScreenShowsTheHubsFirmwareAndInstallsIt() {
        // The hub offers 3.1.0 over the installed 3.0.0 before the app connects, along with the
        // notes text checked below.
        hub.makeUpdateAvailable("3.1.0", "Faster scenes");
        MainActivity activity = startConnected();
        View screen = open(activity, openSettings(activity), "Firmware Update", UpdateFragment.class).getView();
        waitFor("the downloaded update", () -> visibleTexts(screen).contains("Update Ready"));
        assertTrue(visibleTexts(screen).containsAll(Arrays.asList("Version 3.1.0", "Installed version: 3.0.0", "Faster scenes")));
        screen.findViewById(R.id.install).performClick();
        waitFor("the hub's new firmware", () -> "3.1.0".equals(hub.systemInfo().optString("FirmwareVersion")));
    }

    @Test
    public void updateActivityInstallsAndReportsOk() {
        hub.makeUpdateAvailable("3.1.0", null);
        startConnected();
        // MainActivity's update alert starts this activity once the hub has the update ready.
        ActivityController<UpdateActivity> controller = Robolectric.buildActivity(UpdateActivity.class).setup();
        waitFor("the downloaded update", () -> visibleTexts(controller.get().findViewById(R.id.update_fragment)).contains("Update Ready"));
        controller.get().findViewById(R.id.install).performClick();
        // Install finishes the activity at once with RESULT_OK, while the hub's firmware change is
        // awaited separately.
        assertTrue(controller.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(controller.get()).getResultCode());
        waitFor("the hub's new firmware", () -> "3.1.0".equals(hub.systemInfo().optString("FirmwareVersion")));
    }

    @Test
    public void updateChannelEnteredOnTheUpdateScreenReachesTheHub() {
        MainActivity activity = startConnected();
        open(activity, openSettings(activity), "Firmware Update", UpdateFragment.class).getView().findViewById(R.id.version).performLongClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The long press on the version opens a dialog whose view is the channel field, prefilled
        // with release.
        EditText channel = (EditText) shadowOf(dialog).getView();
        assertEquals("release", channel.getText().toString());
        channel.setText("beta");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the hub's branch", () -> "beta".equals(hub.systemInfo().optString("FirmwareBranch")));
    }

    @Test
    public void longPressOnTheUpdateScreenTurnsOnDebugModeAndItsScreen() throws Exception {
        hub.stop(); // a hub whose firmware has no MobileAppData property
        // Reads the hub's data file, removes MobileAppData from its system properties and writes
        // the result to a temporary file for a new hub.
        JSONObject data = new JSONObject(new String(Files.readAllBytes(new File("stubs/standin/hub/hub.json").toPath()), StandardCharsets.UTF_8));
        data.getJSONObject("SystemProperties").remove("MobileAppData");
        File file = File.createTempFile("hub", ".json");
        Files.write(file.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
        // Starting on the default port throws IOException until the stopped hub releases it, so
        // the start is retried inside waitFor, and the new hub replaces the field.
        waitFor("the port", () -> {
            try {
                hub = StandInHub.start(StandInHub.DEFAULT_PORT, file);
                return true;
            } catch (IOException e) {
                return false;
            }
        });
        MainActivity activity = startConnected();
        // A long press on the easter_egg view turns debug mode on, which adds the Remote Debug row
        // to the settings list.
        open(activity, openSettings(activity), "Firmware Update", UpdateFragment.class).getView().findViewById(R.id.easter_egg).performLongClick();
        assertEquals("Debug Mode: on", ShadowToast.getTextOfLatestToast());
        activity.onBackPressed();
        waitFor("the settings list", () -> settingsScreen(activity) instanceof SettingsListFragment);
        Fragment debug = open(activity, settingsScreen(activity), "Remote Debug", RemoteDebugFragment.class);
        assertTrue(visibleTexts(debug.getView()).contains("RSS & MAC Info"));
        tapRow(debug, "Hub RSS (MAD) Value");
        // After idling, the tapped row's text includes RSS_0.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(visibleTexts(row(debug, "Hub RSS (MAD) Value")).contains("RSS_0"));
    }

    @Test
    public void errorScreenIsLoggedAndTheErrorLogListsAndClearsIt() {
        MainActivity activity = startConnected();
        // Showing error 1400 starts ErrorActivity and logs the error, so the log screen below
        // lists # 1400.
        ErrorManager.getInstance().showErrorActivity(1400, "Dashboard Internal Error", "Exception", false, activity);
        Intent started = shadowOf(activity).getNextStartedActivity();
        // Started intents come out in order, so earlier ones are skipped until the ErrorActivity
        // intent appears.
        while (!ErrorActivity.class.getName().equals(started.getComponent().getClassName())) {
            started = shadowOf(activity).getNextStartedActivity(); // the queue also holds the startup login screen
        }
        ErrorActivity error = Robolectric.buildActivity(ErrorActivity.class, started).setup().get();
        assertTrue(visibleTexts(error.findViewById(android.R.id.content)).containsAll(Arrays.asList(
                "Dashboard Internal Error", "Error #1400. Quote this number to support.")));
        error.finish();
        MainActivity.remoteMode = true; // the error log row is on the remote settings list
        Fragment log = open(activity, openSettings(activity), "Error Log", ErrorLogFragment.class);
        // row throws AssertionError when # 1400 is absent, so this line checks that the entry was
        // logged.
        row(log, "# 1400");
        shadowOf(activity).clickMenuItem(R.id.action_clear);
        ListView list = log.getView().findViewById(android.R.id.list);
        // The Clear item leaves the log's list with 0 rows.
        assertEquals(0, list.getCount());
    }

    @Test
    public void errorLogShowsTheNewestEntriesOfALongLog() {
        MainActivity activity = startConnected();
        // Logs 201 errors, 1000 through 1200; the list shows only 200, with the newest, # 1200,
        // first.
        for (int i = 1000; i <= 1200; i++) {
            Bundle error = new Bundle();
            error.putInt("ErrorNum", i);
            ErrorManager.getInstance().logErrorToFile(error, activity);
        }
        MainActivity.remoteMode = true;
        Fragment log = open(activity, openSettings(activity), "Error Log", ErrorLogFragment.class);
        ListView list = log.getView().findViewById(android.R.id.list);
        assertEquals(200, list.getCount());
        assertTrue(visibleTexts(list.getAdapter().getView(0, null, list)).contains("# 1200"));
    }

    @Test
    public void trimmingAFullErrorLogReplacesATempLogLeftByAFailedTrim() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        // Each record is 25 characters (a 20-wide field, a space and a 4-wide field), so the 40000
        // records make 1,000,000 characters; TempLog.txt holds one stray record.
        Files.write(new File(dir, "ErrorLog.txt").toPath(), String.format("%20d %4d", 1L, 1000).repeat(40000).getBytes());
        Files.write(new File(dir, "TempLog.txt").toPath(), String.format("%20d %4d", 2L, 1999).getBytes());
        Bundle error = new Bundle();
        error.putInt("ErrorNum", 1001);
        // Logging one more record trims the log to 30001 × 25 = 750,025 characters: 30000 kept
        // records plus the new one, without the temp file's record.
        ErrorManager.getInstance().logErrorToFile(error, RuntimeEnvironment.getApplication());
        // the newest three quarters of the full log and the new record, nothing else
        assertEquals(30001 * 25, ErrorManager.getInstance().getErrorLogSize(RuntimeEnvironment.getApplication()));
    }

    /** Shows the settings tab and returns its list. */
    private static Fragment openSettings(MainActivity activity) {
        ((TabHost) activity.findViewById(android.R.id.tabhost)).setCurrentTabByTag("settings");
        // Waits for both the list fragment and its view, since the tab's content is added by a
        // posted transaction.
        waitFor("the settings list", () -> settingsScreen(activity) instanceof SettingsListFragment
                && settingsScreen(activity).getView() != null);
        return settingsScreen(activity);
    }

    /** Taps a row of a list and returns the screen it opens in the settings tab. */
    private static Fragment open(MainActivity activity, Fragment list, String label, Class<? extends Fragment> type) {
        tapRow(list, label);
        // The wait also needs the view created, because callers read views from the returned
        // screen at once.
        waitFor(type.getSimpleName(), () -> type.isInstance(settingsScreen(activity)) && settingsScreen(activity).getView() != null);
        return settingsScreen(activity);
    }

    /** The screen shown in the settings tab, or null. */
    private static Fragment settingsScreen(MainActivity activity) {
        // Returns null when no SettingsTabFragment exists yet, and also when its container is
        // empty.
        Fragment tab = find(activity.getSupportFragmentManager(), SettingsTabFragment.class);
        return tab == null ? null : tab.getChildFragmentManager().findFragmentById(R.id.settings_tab_content);
    }

    private static Fragment find(FragmentManager manager, Class<?> type) {
        // Searches the fragment tree depth-first; fragments without a host are skipped, because
        // getChildFragmentManager throws for a fragment that is not attached.
        for (Fragment fragment : manager.getFragments()) {
            Fragment found = type.isInstance(fragment) ? fragment
                    : fragment.getHost() == null ? null : find(fragment.getChildFragmentManager(), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The row view showing the label, scrolled into view. */
    private static View row(Fragment list, String label) {
        // Builds a fresh view for every adapter position, so off-screen labels are found;
        // setSelection then scrolls the row in, and the wait ensures its real child view exists.
        ListView listView = list.getView().findViewById(android.R.id.list);
        for (int i = 0; i < listView.getCount(); i++) {
            if (visibleTexts(listView.getAdapter().getView(i, null, listView)).contains(label)) {
                int position = i;
                listView.setSelection(position);
                waitFor("row " + label, () -> position >= listView.getFirstVisiblePosition()
                        && position <= listView.getLastVisiblePosition());
                // ListView children are indexed from the first visible position, so the child
                // index is the position minus that first one.
                return listView.getChildAt(position - listView.getFirstVisiblePosition());
            }
        }
        // The failure message lists the visible texts to show what the list held.
        throw new AssertionError("no row " + label + " in " + visibleTexts(listView));
    }

    /** Taps a row as the user does (the list's item click). */
    private static void tapRow(Fragment list, String label) {
        View row = row(list, label);
        ListView listView = list.getView().findViewById(android.R.id.list);
        // performItemClick calls the list's item click listener with the row's position, passed
        // also as the id.
        int position = listView.getPositionForView(row);
        listView.performItemClick(row, position, position);
    }
}
