/*
 * Runs the lights tab and the add-light, edit and shade-settings screens under Robolectric against
 * the hub from HubTestBase, asserting on both the hub's zone and system properties and on the
 * widgets. Activities started for a result are not launched by Robolectric: started() pulls the
 * matching intent from the shadow's started list, the test builds that activity itself, and
 * receiveResult hands its outcome back to the starter. pair() makes the hub report a new light
 * once the client has seen AddALight on, and restartHub() reboots the hub on an edited copy of its
 * data file for setups that need other data. Zones 0 to 4 are Kitchen, Living Room, Porch, Bedroom
 * Shade and the shade group.
 */
package us.bridanix.lighting.ui.lights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TabHost;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import standin.hub.StandInHub;
import us.bridanix.lighting.Application;
import us.bridanix.lighting.HubTestBase;
import us.bridanix.lighting.R;
import us.bridanix.lighting.client.model.SystemPropertyKeys;
import us.bridanix.lighting.ui.DeviceEditActivity;
import us.bridanix.lighting.ui.FragmentContainerActivity;
import us.bridanix.lighting.ui.LightDetailsPagerFragment;
import us.bridanix.lighting.ui.MainActivity;
import us.bridanix.lighting.ui.settings.ShadesSettingsFragment;
import us.bridanix.lighting.ui.shades.ShadeDetailsFragment;
import us.bridanix.lighting.utils.Throttler;

/** Lights and shades against the hub stand-in, from the lights tab. Sorted list: All Shades, Bedroom Shade, Kitchen, Living Room, Porch. */
@Config(qualifiers = "h800dp") // every row on screen
public class LightsTest extends HubTestBase {

    // ---- jobs ----

    @Test
    public void switchingALightOnInItsRowReachesTheHub() {
        // Clicking the row's own switch must reach the hub without opening the detail screen.
        LightsFragment lights = openLightsTab(startConnected());
        LightRow kitchen = (LightRow) row(lights, "Kitchen");
        kitchen.getSwitch().performClick();
        waitFor("Kitchen on in the hub", () -> props(0).optBoolean("Power"));
        assertTrue(kitchen.getSwitch().isChecked());
    }

    @Test
    public void theDetailSliderSetsTheLevelAndPagesBetweenLights() {
        MainActivity main = startConnected();
        LightsFragment lights = openLightsTab(main);
        // Tapping the row opens the pager on Living Room, zone 1.
        tap(lights, "Living Room");
        LightDetailsFragment page = detailPage(main, LightDetailsFragment.class, 1);
        SeekBar slider = page.getView().findViewById(R.id.level_slider);
        // drag the thumb from 60 % to about 30 %
        int y = slider.getHeight() / 2;
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            // With a 500 px wide slider, the down lands at x = 300 and the move and up land at x =
            // 150, so the progress drops below 40.
            int x = action == MotionEvent.ACTION_DOWN ? slider.getWidth() * 6 / 10 : slider.getWidth() * 3 / 10;
            slider.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
        }
        assertTrue(slider.getProgress() < 40);
        // The hub's level is progress + 1, so the slider's zero-based progress maps to levels 1
        // and up.
        waitFor("the slider's level in the hub", () -> props(1).optInt("PowerLevel") == slider.getProgress() + 1);

        // swipe on to the Porch (a switch: no slider); its power switch reaches the hub
        ViewPager pager = (ViewPager) find(main.getSupportFragmentManager(), LightDetailsPagerFragment.class).getView();
        // Pages follow the sorted list, so one step from Living Room (zone 1) reaches Porch (zone
        // 2).
        pager.setCurrentItem(pager.getCurrentItem() + 1);
        LightDetailsFragment porch = detailPage(main, LightDetailsFragment.class, 2);
        waitFor("the Porch title", () -> "Porch".equals(main.getSupportActionBar().getTitle().toString()));
        // A switch keeps the slider section's space but hides it.
        assertEquals(View.INVISIBLE, porch.getView().findViewById(R.id.slider_section).getVisibility());
        porch.getView().findViewById(R.id.power).performClick();
        waitFor("Porch on in the hub", () -> props(2).optBoolean("Power"));
    }

    @Test
    public void aShadeIsSetFromItsDetailScreen() {
        MainActivity main = startConnected();
        tap(openLightsTab(main), "Bedroom Shade");
        ShadeDetailsFragment shade = detailPage(main, ShadeDetailsFragment.class, 3);
        shade.getView().findViewById(R.id.level_down_button).performClick();
        // One step down from full moves the shade to 99.
        waitFor("shade level 99 in the hub", () -> props(3).optInt("PowerLevel") == 99);
        waitFor("99 on the screen", () -> visibleTexts(shade.getView()).contains("99"));

        // to another tab and back: the lights tab still shows the shade's screen, not a new list
        TabHost tabs = (TabHost) main.findViewById(android.R.id.tabhost);
        tabs.setCurrentTabByTag("scenes");
        // Idling the main looper runs the queued fragment transactions of each tab switch before
        // the next step.
        shadowOf(Looper.getMainLooper()).idle();
        tabs.setCurrentTabByTag("lights");
        shadowOf(Looper.getMainLooper()).idle();
        // No LightsFragment with a view exists, so the tab kept its back stack and still shows the
        // shade's detail page.
        assertNull(find(main.getSupportFragmentManager(), LightsFragment.class));
        detailPage(main, ShadeDetailsFragment.class, 3);
    }

    @Test
    public void renamingALightRefusesAnEmptyNameAndShowsTheNewOne() {
        MainActivity main = startConnected();
        LightsFragment lights = openLightsTab(main);
        // With edit mode on, tapping a row starts DeviceEditActivity for a result instead of
        // opening the detail pager.
        shadowOf(main).clickMenuItem(R.id.action_edit);
        tap(lights, "Kitchen");
        ShadowActivity.IntentForResult started = started(main, DeviceEditActivity.class);
        DeviceEditActivity edit = Robolectric.buildActivity(DeviceEditActivity.class, started.intent).setup().get();
        EditText name = edit.findViewById(R.id.edit);
        assertEquals("Kitchen", name.getText().toString());
        // A pasted run of 2-byte chars is cut at the 20-byte limit.
        name.getText().append("\u00e9\u00e9\u00e9\u00e9\u00e9\u00e9\u00e9\u00e9\u00e9\u00e9\u00e9\u00e9");
        // Each é takes 2 bytes: "Kitchen" is 7, and six of them make 19. A seventh would reach 21,
        // so only six of the twelve stay.
        assertEquals("Kitchen\u00e9\u00e9\u00e9\u00e9\u00e9\u00e9", name.getText().toString());

        name.setText("");
        shadowOf(edit).clickMenuItem(R.id.action_save);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.device_edit_empty_name), shadowOf(alert).getMessage().toString());
        // Saving an empty name shows the alert and keeps the editor open; nothing is sent.
        assertFalse(edit.isFinishing());

        name.setText("Pantry");
        shadowOf(edit).clickMenuItem(R.id.action_save);
        waitFor("the new name in the hub", () -> "Pantry".equals(props(0).optString("Name")));
        waitFor("the editor to close", edit::isFinishing);
        waitFor("the new name in the list", () -> visibleTexts(lights.getListView()).contains("Pantry"));
    }

    @Test
    public void removedLightsAreGoneFromTheList() {
        MainActivity main = startConnected();
        LightsFragment lights = openLightsTab(main);
        ListView list = lights.getListView();
        // long press -> Remove
        list.showContextMenuForChild(row(lights, "Porch"));
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Item 1 of the long-press menu is the remove entry.
        menu.performItemClick(menu.getChildAt(1), 1, 1);
        waitFor("Porch gone from the hub", () -> hub.zone(2) == null);
        waitFor("Porch gone from the list", () -> !visibleTexts(list).contains("Porch"));

        // long press -> Edit -> Remove Light
        list.showContextMenuForChild(row(lights, "Kitchen"));
        menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Item 0 of the menu opens the editor, and its R.id.button removes the light.
        menu.performItemClick(menu.getChildAt(0), 0, 0);
        DeviceEditActivity edit = Robolectric.buildActivity(DeviceEditActivity.class, started(main, DeviceEditActivity.class).intent).setup().get();
        edit.findViewById(R.id.button).performClick();
        waitFor("the editor to close", edit::isFinishing);
        // Checked without a wait, because the zone must be gone from the hub by the time the
        // editor finishes.
        assertNull(hub.zone(0));
        waitFor("Kitchen gone from the list", () -> !visibleTexts(list).contains("Kitchen"));
    }

    @Test
    public void addingALightThroughTheHubListsTheNewOne() {
        MainActivity main = startConnected();
        LightsFragment lights = openLightsTab(main);
        shadowOf(main).clickMenuItem(R.id.action_add);
        ShadowActivity.IntentForResult started = started(main, AddLightActivity.class);
        AddLightActivity add = Robolectric.buildActivity(AddLightActivity.class, started.intent).setup().get();
        // Neither name nor type is given, so the app must ask for the type before it opens the
        // editor.
        int zid = pair(null, null);
        waitFor("the type question", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog types = ShadowAlertDialog.getLatestAlertDialog();
        types.getListView().performItemClick(types.getListView().getChildAt(1), 1, 1); // Switch
        ShadowActivity.IntentForResult editing = started(add, DeviceEditActivity.class);
        DeviceEditActivity edit = Robolectric.buildActivity(DeviceEditActivity.class, editing.intent).setup().get();
        ((EditText) edit.findViewById(R.id.edit)).setText("Garage");
        shadowOf(edit).clickMenuItem(R.id.action_save);
        waitFor("the editor to close", edit::isFinishing);
        // The editor's OK is handed back to the add screen by hand, and the add screen then
        // finishes by itself.
        shadowOf(add).receiveResult(editing.intent, Activity.RESULT_OK, null);
        assertTrue(add.isFinishing());

        assertEquals("Garage", props(zid).optString("Name"));
        assertEquals("Switch", props(zid).optString("DeviceType"));
        waitFor("the new light in the list", () -> visibleTexts(lights.getListView()).contains("Garage"));

        // "+" again at once: the new screen stays open and hears the next light
        shadowOf(main).clickMenuItem(R.id.action_add);
        AddLightActivity again = Robolectric.buildActivity(AddLightActivity.class, started(main, AddLightActivity.class).intent).setup().get();
        // A light paired with both name and type set skips the type question and goes straight to
        // the editor, while the add screen stays open.
        pair("Shed", "Switch");
        started(again, DeviceEditActivity.class);
        assertFalse(again.isFinishing());
    }

    @Test
    public void firstRunSetupAddsLightsAndMarksTheHubConfigured() throws Exception {
        // With Configured false, the app enters setup instead of the connected tabs, so
        // MainActivity is built directly rather than through startConnected().
        restartHub(data -> data.getJSONObject("SystemProperties").put("Configured", false));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor("the setup screen", () -> Application.getInstance().getAppState() == Application.AppState.Setup);
        ShadowActivity.IntentForResult started = started(main, AddLightActivity.class);
        // Setup starts the add-light screen with request code 100, and the setup message is what
        // tells it apart from the "+" path.
        assertEquals(100, started.requestCode);
        ActivityController<AddLightActivity> controller = Robolectric.buildActivity(AddLightActivity.class, started.intent).setup();
        AddLightActivity add = controller.get();
        assertTrue(visibleTexts(add.findViewById(android.R.id.content)).contains(add.getString(R.string.message_add_a_light_setup)));

        // a light joins and is named; the setup screen stays and hears the next one
        int zid = pair("Light 6", "Dimmer");
        ShadowActivity.IntentForResult editing = started(add, DeviceEditActivity.class);
        // Pausing and stopping the add screen copies the real lifecycle while the editor is in
        // front of it.
        controller.pause().stop();
        DeviceEditActivity edit = Robolectric.buildActivity(DeviceEditActivity.class, editing.intent).setup().get();
        ((EditText) edit.findViewById(R.id.edit)).setText("Den");
        shadowOf(edit).clickMenuItem(R.id.action_save);
        waitFor("the editor to close", edit::isFinishing);
        shadowOf(add).receiveResult(editing.intent, shadowOf(edit).getResultCode(), null);
        // The result arrives while the add screen is stopped, as on a device, before it comes back
        // to the front.
        controller.restart().resume(); // restart() runs onStart too
        assertEquals("Den", props(zid).optString("Name"));
        assertFalse(add.isFinishing());
        // A second light still opens an editor, which shows the setup screen kept listening after
        // the first one.
        pair("Light 7", "Dimmer");
        started(add, DeviceEditActivity.class);

        // the option button leads to the shade sync (firmware 3.0.0)
        add.findViewById(R.id.add_light_option_button).performClick();
        Intent option = shadowOf(add).getNextStartedActivity();
        assertEquals(FragmentContainerActivity.class.getName(), option.getComponent().getClassName());
        FragmentContainerActivity shades = Robolectric.buildActivity(FragmentContainerActivity.class, option).setup().get();
        // The shade screen counts the one shade the default hub data holds.
        assertTrue(visibleTexts(shades.findViewById(R.id.fragment_container))
                .contains(add.getString(R.string.shades_sync_shades_installed) + " 1"));

        shadowOf(add).clickMenuItem(R.id.action_done);
        assertTrue(add.isFinishing());
        // The add screen's result is passed back to MainActivity, which marks the hub Configured
        // and switches to the connected tabs.
        shadowOf(main).receiveResult(started.intent, shadowOf(add).getResultCode(), null);
        waitFor("Configured in the hub", () -> hub.systemProperties().optBoolean("Configured"));
        waitFor("the connected screen", () -> Application.getInstance().getAppState() == Application.AppState.Connected
                && main.findViewById(android.R.id.tabhost) != null);
    }

    @Test
    public void syncingShadesFromSettingsCountsTheNewShade() throws Exception {
        restartHub(data -> {
            JSONArray zones = data.getJSONArray("Zones");
            // Index 4 goes first so that index 3 still points at the shade when it is removed.
            zones.remove(4); // the shade group
            zones.remove(3); // the shade
        });
        MainActivity main = startConnected();
        ((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTabByTag("settings");
        waitFor("the settings list", () -> find(main.getSupportFragmentManager(), us.bridanix.lighting.ui.settings.SettingsListFragment.class) != null);
        android.support.v4.app.ListFragment settings = find(main.getSupportFragmentManager(), us.bridanix.lighting.ui.settings.SettingsListFragment.class);
        // Opens the shades settings row by its visible title.
        tap(settings, main.getString(R.string.settings_row_title_shades));
        waitFor("the shades screen", () -> find(main.getSupportFragmentManager(), ShadesSettingsFragment.class) != null);
        View screen = find(main.getSupportFragmentManager(), ShadesSettingsFragment.class).getView();
        String installed = main.getString(R.string.shades_sync_shades_installed);
        assertTrue(visibleTexts(screen).contains(installed + " 0"));
        screen.findViewById(R.id.button_sync_shades).performClick();
        waitFor("one shade counted", () -> visibleTexts(screen).contains(installed + " 1"));
        // After the sync, AddAShade is off in the hub again.
        assertFalse(hub.systemProperties().optBoolean("AddAShade"));
    }

    // ---- rules and branches the jobs rest on ----

    @Test
    public void aWallSwitchShowsInTheRow() {
        LightsFragment lights = openLightsTab(startConnected());
        LightRow kitchen = (LightRow) row(lights, "Kitchen");
        // A press on the wall switch at the hub, not in the app, must reach the row.
        hub.pressSwitch(0, true);
        waitFor("the row's switch on", () -> kitchen.getSwitch().isChecked());
    }

    @Test
    public void aKnownLightIsReportedAndLeavingTurnsAddingOff() {
        MainActivity main = startConnected();
        openLightsTab(main);
        shadowOf(main).clickMenuItem(R.id.action_add);
        ActivityController<AddLightActivity> controller = Robolectric.buildActivity(AddLightActivity.class,
                started(main, AddLightActivity.class).intent).setup();
        // Retried until the hub takes the re-pair.
        waitFor("Kitchen pairing again", () -> hub.repairLight(0));
        waitFor("the warning", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // The warning names the light the hub already knows.
        assertEquals(main.getString(R.string.add_a_light_already_added, "Kitchen"),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Leaving the add screen, through pause and stop rather than finish, must turn AddALight
        // off in the hub.
        controller.pause().stop();
        waitFor("AddALight off in the hub", () -> !hub.systemProperties().optBoolean("AddALight"));
    }

    @Test
    public void aNewLightNotTypedOrNotNamedIsRemovedAgain() {
        MainActivity main = startConnected();
        openLightsTab(main);
        shadowOf(main).clickMenuItem(R.id.action_add);
        AddLightActivity add = Robolectric.buildActivity(AddLightActivity.class,
                started(main, AddLightActivity.class).intent).setup().get();
        int untyped = pair(null, null);
        waitFor("the type question", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // Cancelling the type question drops the untyped light from the hub.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        waitFor("the untyped light gone from the hub", () -> hub.zone(untyped) == null);
        // A type but no name skips the question and goes to the editor; leaving it unsaved must
        // remove the light.
        int unnamed = pair(null, "Dimmer");
        DeviceEditActivity edit = Robolectric.buildActivity(DeviceEditActivity.class, started(add, DeviceEditActivity.class).intent).setup().get();
        edit.finish(); // back (Robolectric's onBackPressed moves a task root to the back instead)
        waitFor("the unnamed light gone from the hub", () -> hub.zone(unnamed) == null);
    }

    @Test
    public void theSliderThrottleLetsTheNextMoveOutOnceTheHubHasAnswered() {
        SeekBar slider = new SeekBar(RuntimeEnvironment.getApplication());
        List<Integer> sent = new ArrayList<>();
        // sendCurrentValue records the progress it would send and returns 7 as the answer the
        // throttler waits for.
        Throttler throttler = new Throttler(slider, "LightsTest") {
            @Override
            public ArrayList<Integer> sendCurrentValue(boolean keepRunning) {
                sent.add(slider.getProgress());
                return new ArrayList<>(Arrays.asList(7));
            }
        };
        throttler.start();
        slider.setProgress(10);
        throttler.sendIfReady();
        // Once 7 is unblocked, the test expects the next sendIfReady to send 20. Without the
        // answer it would have to wait for the timeout.
        throttler.unblock(7); // the hub's answer to the packet sent for 10, before the timeout
        slider.setProgress(20);
        throttler.sendIfReady();
        assertEquals(Arrays.asList(10, 20), sent);
    }

    // ---- helpers ----

    /** Waits until the app starts this activity for a result (the started list is application-wide). */
    private static ShadowActivity.IntentForResult started(Activity from, Class<? extends Activity> type) {
        // A one-element array lets the lambda store its result. Each call drains the
        // application-wide started list, so entries for other activity types are consumed and
        // dropped, and a later search will not see them.
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        waitFor("the start of " + type.getSimpleName(), () -> {
            while ((started[0] = shadowOf(from).getNextStartedActivityForResult()) != null) {
                if (started[0].intent.getComponent().getClassName().equals(type.getName())) return true;
            }
            return false;
        });
        return started[0];
    }

    private JSONObject props(int zid) {
        return hub.zone(zid).optJSONObject("PropertyList");
    }

    /** A light joins once the app has seen AddALight on (a light paired before that echo races it): its ZID. */
    private int pair(String name, String deviceType) {
        int[] zid = new int[1];
        // The && only calls pairLight after the client reports AddALight on. A negative ZID from
        // the hub keeps the wait going and pairs again on the next try.
        waitFor("a light paired", () -> Application.getInstance().getClient().getSystemProperties()
                .getProperty(SystemPropertyKeys.addALight.getKey()).asBoolean() && (zid[0] = hub.pairLight(name, deviceType)) >= 0);
        return zid[0];
    }

    /**
     * A hub-data edit that may throw JSONException, which a plain Consumer would not allow.
     */
    private interface HubEdit {
        void apply(JSONObject data) throws JSONException;
    }

    /** Starts the hub stand-in again on an edited copy of hub.json. */
    private void restartHub(HubEdit edit) throws Exception {
        hub.stop();
        // The default data file is read as UTF-8, edited in memory and written to a temp file that
        // is removed when the JVM exits.
        JSONObject data = new JSONObject(new String(Files.readAllBytes(new File("stubs/standin/hub/hub.json").toPath()), StandardCharsets.UTF_8));
        edit.apply(data);
        File edited = File.createTempFile("hub", ".json");
        edited.deleteOnExit();
        Files.write(edited.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
        // the stopped hub's port is free again once its accept thread has left
        waitFor("the hub's port", () -> {
            try {
                // StandInHub.start throws IOException while the port is still taken, so the wait
                // retries it; the new hub replaces the field every test reads.
                hub = StandInHub.start(StandInHub.DEFAULT_PORT, edited);
                return true;
            } catch (java.io.IOException e) {
                return false;
            }
        });
    }

    private LightsFragment openLightsTab(MainActivity activity) {
        ((TabHost) activity.findViewById(android.R.id.tabhost)).setCurrentTabByTag("lights");
        // Waits for rows as well as the fragment, because row() and tap() search only the child
        // views the list has built.
        waitFor("the lights list", () -> find(activity.getSupportFragmentManager(), LightsFragment.class) != null
                && find(activity.getSupportFragmentManager(), LightsFragment.class).getListView().getChildCount() > 0);
        return find(activity.getSupportFragmentManager(), LightsFragment.class);
    }

    /** The list row showing this text. */
    private static View row(android.support.v4.app.ListFragment fragment, String text) {
        ListView list = fragment.getListView();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (visibleTexts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        // Fails at once with every visible text in the message, instead of returning null as the
        // dashboard's row lookup does.
        throw new AssertionError("no row " + text + " in " + visibleTexts(list));
    }

    /**
     * Clicks through the ListView with the row's real position and id, so the fragment's
     * item-click handler runs.
     */
    private static void tap(android.support.v4.app.ListFragment fragment, String text) {
        ListView list = fragment.getListView();
        View row = row(fragment, text);
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
    }

    /** The visible detail page of this zone. */
    private static <T extends Fragment> T detailPage(MainActivity main, Class<T> type, int zid) {
        Object[] page = new Object[1];
        waitFor("the detail page of zone " + zid, () -> {
            LightDetailsPagerFragment pager = find(main.getSupportFragmentManager(), LightDetailsPagerFragment.class);
            if (pager == null) return false;
            for (Fragment f : pager.getChildFragmentManager().getFragments()) {
                // The pager keeps neighbouring pages alive, so only the page with the user-visible
                // hint set and a matching zone id is taken. Every candidate is cast to
                // BaseDetailFragment to read its zone.
                if (type.isInstance(f) && f.getView() != null && f.getUserVisibleHint()
                        && ((us.bridanix.lighting.ui.BaseDetailFragment) f).getZoneId() == zid) {
                    page[0] = f;
                    return true;
                }
            }
            return false;
        });
        return type.cast(page[0]);
    }

    /**
     * Depth-first: each fragment is checked before its children, and only fragments with a host
     * are descended into. A match needs a view, so a fragment kept on the back stack without a
     * view does not count.
     */
    static <T extends Fragment> T find(FragmentManager fm, Class<T> type) {
        for (Fragment f : fm.getFragments()) {
            if (type.isInstance(f) && f.getView() != null) return type.cast(f);
            T inner = f.getHost() != null ? find(f.getChildFragmentManager(), type) : null;
            if (inner != null) return inner;
        }
        return null;
    }
}
