/*
 * Drives the Scenes tab of MainActivity and its scene editor through Robolectric, and checks each
 * result on the hub object from HubTestBase and on the tab's list rows. openScenesTab fills main
 * and scenes. A menu item or row tap then makes MainActivity start the editor for result, and
 * openEditor builds that activity into the editor field. The screen, back, save and child helpers
 * all act on that editor, so they may only run after openEditor. Helpers idle the main looper or
 * poll with waitFor, because clicks and hub replies finish in posted work.
 */
package us.bridanix.lighting.ui.scenes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.TabHost;
import android.widget.TimePicker;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import us.bridanix.lighting.Application;
import us.bridanix.lighting.HubTestBase;
import us.bridanix.lighting.R;
import us.bridanix.lighting.client.command.SetSystemPropertiesCommand;
import us.bridanix.lighting.client.model.DmsLocation;
import us.bridanix.lighting.client.model.Property;
import us.bridanix.lighting.client.model.SystemPropertyKeys;
import us.bridanix.lighting.ui.MainActivity;
import us.bridanix.lighting.ui.lights.LightDetailsFragment;

public class ScenesTest extends HubTestBase {
    /**
     * Set by openScenesTab and read by every helper that starts from the main screen, such as
     * openEditor.
     */
    private MainActivity main;
    /**
     * Found by tag inside a child fragment manager, so it stays null until the tab has been shown
     * and its view created.
     */
    private ScenesFragment scenes;
    /**
     * Built by openEditor from the intent MainActivity started; content, back and save all act on
     * it.
     */
    private SceneEditActivity editor;

    private void openScenesTab() {
        main = startConnected();
        ((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTabByTag("scenes");
        // Each pass scans the child managers of all top-level fragments for the "scenes" tag and
        // keeps the earlier value when a pass finds nothing, so the wait ends only once a
        // ScenesFragment with a created view has been seen.
        waitFor("the scenes tab", () -> {
            for (Fragment f : main.getSupportFragmentManager().getFragments()) {
                Fragment tab = f.getChildFragmentManager().findFragmentByTag("scenes");
                scenes = tab instanceof ScenesFragment && tab.getView() != null ? (ScenesFragment) tab : scenes;
            }
            return scenes != null;
        });
    }

    private static void tap(ListView list, String text) {
        // populateItems makes the shadow list create its row views so the text search can find
        // one; the idle afterwards runs the work the click posted, such as opening the next
        // screen.
        shadowOf(list).populateItems();
        shadowOf(list).clickFirstItemContainingText(text);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Long-presses the row and picks the action in the context menu. */
    private void contextMenu(String row, String action) {
        // The long click shows a dialog whose list holds the row's actions; the cast assumes the
        // newest dialog is that AlertDialog.
        shadowOf(scenes.getListView()).populateItems();
        shadowOf(scenes.getListView()).findItemContainingText(row).performLongClick();
        tap(((AlertDialog) ShadowDialog.getLatestDialog()).getListView(), action);
    }

    /** Opens the editor the Scenes tab started, and taps the given rows of the editor. */
    private SceneEditFragment openEditor(String... rows) {
        // Robolectric records a started activity instead of launching it, so the editor is built
        // here from the intent MainActivity passed to startActivityForResult; if nothing was
        // started, this step fails.
        editor = Robolectric.buildActivity(SceneEditActivity.class,
                shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
        SceneEditFragment edit = screen(SceneEditFragment.class);
        for (String row : rows) {
            tap(edit.getListView(), row);
        }
        return edit;
    }

    private <T extends Fragment> T screen(Class<T> type) {
        // Screen changes arrive through posted fragment transactions, so this polls until the
        // editor's content container holds the requested type with its view created.
        waitFor(type.getSimpleName(), () -> type.isInstance(content()) && content().getView() != null);
        return type.cast(content());
    }

    private Fragment content() {
        return editor.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    private static <T extends Fragment> T child(Fragment parent, int container, Class<T> type) {
        // Idling first lets the parent's pending child transaction commit; otherwise the container
        // may still hold the old fragment or none.
        shadowOf(Looper.getMainLooper()).idle();
        return type.cast(parent.getChildFragmentManager().findFragmentById(container));
    }

    private void back() {
        // Idling after the back press restores the previous screen before the next lookup.
        editor.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void save() {
        // Only clicks Save, for callers that expect a dialog; waitForSaved also waits for the
        // editor to finish.
        shadowOf(editor).clickMenuItem(R.id.action_save);
    }

    private void waitForSaved() {
        save();
        waitFor("the editor to close", () -> editor.isFinishing());
    }

    private static String latestDialogText() {
        waitFor("a dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // The result is the dialog's visible texts as a list string, such as "[Please enter a
        // name., OK]" for a message and its button.
        return visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).toString();
    }

    private static void dialogButton(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String rowsOf(ListView list) {
        shadowOf(list).populateItems();
        return visibleTexts(list).toString();
    }

    private static void pick(NumberPicker picker, int value) {
        int old = picker.getValue();
        picker.setValue(value);
        // NumberPicker.setValue does not notify the change listener, so the listener is called by
        // hand with the old and new values, as a user's scroll would.
        shadowOf(picker).getOnValueChangeListener().onValueChange(picker, old, value);
    }

    /** On the Repeat screen: taps the frequency (0: keeps it) and returns the rows of its schedule. */
    private ListView schedule(int frequency, Class<? extends us.bridanix.lighting.ui.ListFragment> type) {
        ScheduleTypeFragment repeat = screen(ScheduleTypeFragment.class);
        // Passing 0 keeps the current frequency, which a second visit to the Repeat screen needs;
        // child idles first, so the frequency's schedule fragment is in place.
        if (frequency != 0) {
            repeat.getView().findViewById(frequency).performClick();
        }
        return child(repeat, R.id.schedule_content, type).getListView();
    }

    private void chooseDays(ListView schedule, String... days) {
        // Each day tap toggles that day on the days screen, and the final back returns to the
        // Repeat screen.
        tap(schedule, "Days");
        for (String day : days) {
            tap(screen(RepeatDaysFragment.class).getListView(), day);
        }
        back();
    }

    /** Taps the schedule's Time row and the kind of time; returns the screen for that kind. */
    private <T extends Fragment> T time(ListView schedule, int kind, Class<T> type) {
        tap(schedule, "Time");
        TimeTypeFragment time = screen(TimeTypeFragment.class);
        // kind is the id of a time-kind button, such as R.id.time_specifc or R.id.time_relative,
        // and it decides which fragment fills time_content.
        time.getView().findViewById(kind).performClick();
        return child(time, R.id.time_content, type);
    }

    private static void include(SceneEditFragment edit, String zone) {
        shadowOf(edit.getListView()).populateItems();
        ((EditZoneRow) shadowOf(edit.getListView()).findItemContainingText(zone)).getCheckbox().performClick();
    }

    /** Taps the zone's row and sets the scene's copy on at the level with the details screen's slider. */
    private void setLevel(SceneEditFragment edit, String zone, int level) {
        tap(edit.getListView(), zone);
        LightDetailsFragment details = screen(LightDetailsFragment.class);
        SwitchCompat power = details.getView().findViewById(R.id.power);
        // Power is turned on only when it is off, since a click on a checked switch would turn the
        // scene's copy off.
        if (!power.isChecked()) {
            power.performClick();
        }
        SeekBar slider = details.getView().findViewById(R.id.level_slider);
        SeekBar.OnSeekBarChangeListener listener = shadowOf(slider).getOnSeekBarChangeListener();
        // The tracking callbacks surround the change as a drag would. The progress runs one below
        // the level, so level 40 is set as progress 39 and the hub then stores Lvl 40.
        listener.onStartTrackingTouch(slider);
        slider.setProgress(level - 1);
        listener.onStopTrackingTouch(slider);
        // Back leaves the details screen, and the wait for SceneEditFragment makes sure the editor
        // list is showing again before the next row tap.
        back();
        screen(SceneEditFragment.class);
    }

    private JSONObject hubScene(String name) {
        JSONArray all = hub.scenes();
        // Returns the PropertyList of the first hub scene whose Name matches, or null when none
        // does, which the delete test relies on.
        for (int i = 0; i < all.length(); i++) {
            if (name.equals(all.optJSONObject(i).optJSONObject("PropertyList").optString("Name"))) {
                return all.optJSONObject(i).optJSONObject("PropertyList");
            }
        }
        return null;
    }

    private JSONObject hubZone(int zid) {
        return hub.zone(zid).optJSONObject("PropertyList");
    }

    @Test
    public void createsASceneWithTwoLightsAndRunsIt() throws Exception {
        openScenesTab();
        // The add menu item starts the editor for a new scene, which openEditor then builds.
        shadowOf(main).clickMenuItem(R.id.action_add);
        SceneEditFragment edit = openEditor();
        ((EditText) edit.getListView().findViewById(R.id.edit)).setText("Dinner");
        include(edit, "Kitchen");
        include(edit, "Living Room");
        setLevel(edit, "Kitchen", 40);
        setLevel(edit, "Living Room", 70);
        waitForSaved();

        JSONArray zones = hubScene("Dinner").getJSONArray("ZoneList");
        assertEquals(2, zones.length());
        // The hub lists zone 0 (Kitchen, set to 40) before zone 1 (Living Room, set to 70), each
        // switched on.
        assertEquals("0 true 40, 1 true 70", zones.getJSONObject(0).getInt("ZID") + " " + zones.getJSONObject(0).getBoolean("St") + " "
                + zones.getJSONObject(0).getInt("Lvl") + ", " + zones.getJSONObject(1).getInt("ZID") + " "
                + zones.getJSONObject(1).getBoolean("St") + " " + zones.getJSONObject(1).getInt("Lvl"));
        waitFor("the new scene's row", () -> rowsOf(scenes.getListView()).contains("Dinner"));

        // Outside edit mode, a row tap runs the scene: the hub's zones take its levels and a toast
        // reports it.
        tap(scenes.getListView(), "Dinner");
        waitFor("the scene's levels on the lights", () -> hubZone(0).optBoolean("Power") && hubZone(0).optInt("PowerLevel") == 40
                && hubZone(1).optBoolean("Power") && hubZone(1).optInt("PowerLevel") == 70);
        waitFor("the scene has run", () -> "Dinner has run.".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aDuplicateIsSavedOnlyWithAName() throws Exception {
        openScenesTab();
        contextMenu("Evening", "Duplicate");
        SceneEditFragment edit = openEditor();
        // Saving the unnamed copy shows the name dialog, and the hub still holds only its 2
        // scenes.
        save();
        assertEquals("[Please enter a name., OK]", latestDialogText());
        dialogButton(DialogInterface.BUTTON_NEUTRAL);
        assertEquals(2, hub.scenes().length());

        ((EditText) edit.getListView().findViewById(R.id.edit)).setText("Evening 2");
        waitForSaved();
        // The copy keeps the original's zone list exactly, compared as JSON text.
        assertEquals(hubScene("Evening").getJSONArray("ZoneList").toString(), hubScene("Evening 2").getJSONArray("ZoneList").toString());
    }

    @Test
    public void weeklyScheduleAtATime() throws Exception {
        openScenesTab();
        // With the edit menu item on, tapping a row opens the editor instead of running the scene.
        shadowOf(main).clickMenuItem(R.id.action_edit);
        tap(scenes.getListView(), "Evening");
        openEditor("Repeat");
        chooseDays(schedule(R.id.schedule_every_week, EveryWeekFragment.class), "Monday", "Wednesday");
        // The second visit passes frequency 0, so the weekly choice made above is kept.
        TimePicker picker = time(schedule(0, EveryWeekFragment.class), R.id.time_specifc, SpecificTimeFragment.class)
                .getView().findViewById(R.id.time);
        picker.setHour(7);
        picker.setMinute(30);
        // The first back leaves the time screen and the second leaves the Repeat screen, so Save
        // is clicked from the editor.
        back();
        back();
        waitForSaved();

        JSONObject scene = hubScene("Evening");
        // Frequency 2 is what the weekly choice saves, and DayBits 10 is what Monday and Wednesday
        // save.
        assertEquals("2 10", scene.getInt("Frequency") + " " + scene.getInt("DayBits"));
        Calendar at = Calendar.getInstance();
        // TriggerTime is in seconds, so it is scaled to milliseconds; the hour and minute are read
        // in the default time zone.
        at.setTimeInMillis(scene.getLong("TriggerTime") * 1000);
        assertEquals("7:30", at.get(Calendar.HOUR_OF_DAY) + ":" + at.get(Calendar.MINUTE));
        // the next run, on a chosen day in the hub's time (offset 0)
        assertTrue(scene.getLong("TriggerTime") > System.currentTimeMillis() / 1000);
        Calendar hubDay = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        hubDay.setTimeInMillis(scene.getLong("TriggerTime") * 1000);
        assertTrue(Arrays.asList(Calendar.MONDAY, Calendar.WEDNESDAY).contains(hubDay.get(Calendar.DAY_OF_WEEK)));
        waitFor("the schedule on the row", () -> rowsOf(scenes.getListView()).contains("Every Mon, Wed at 7:30 AM"));
    }

    @Test
    public void sunsetScheduleIsSavedOnlyWithTheSunTimes() throws Exception {
        openScenesTab();
        // Sun-based times need the hub's location, so it is set first, and the wait for latitude
        // 52 makes sure the hub stored it.
        Application.getInstance().getClient().dispatchCommand(new SetSystemPropertiesCommand(
                new Property(SystemPropertyKeys.location, new DmsLocation(52.5, 13.4))), null);
        waitFor("the hub's location", () -> hub.systemProperties().optJSONObject("Location").optJSONObject("Lat").optInt("Deg") == 52);
        contextMenu("Evening", "Edit");
        openEditor("Repeat");
        chooseDays(schedule(R.id.schedule_every_week, EveryWeekFragment.class), "Sunday", "Saturday");
        View relative = time(schedule(0, EveryWeekFragment.class), R.id.time_relative, RelativeTimeFragment.class).getView();
        assertEquals(View.VISIBLE, relative.findViewById(R.id.pickers).getVisibility());
        pick(relative.findViewById(R.id.types), 1);
        pick(relative.findViewById(R.id.relativities), 0);
        pick(relative.findViewById(R.id.deltas), 5);
        pick(relative.findViewById(R.id.relativities), 1); // "at", then "before" again: the shown 30 min stays
        pick(relative.findViewById(R.id.relativities), 0);
        back();
        back();

        // The native library keeps the sun times once it has them: this must be the first sun-based save.
        sunTimesServer.removeContext("/sun.html");
        try {
            save();
            assertEquals("[Could not get the sunrise and sunset times., OK]", latestDialogText());
            dialogButton(DialogInterface.BUTTON_NEUTRAL);
            assertEquals(0, hubScene("Evening").getInt("Frequency"));
        } finally {
            // The finally clause restores a handler that serves sunrise and sunset, so the retried
            // save below works even when an assert above fails.
            sunTimesServer.createContext("/sun.html", exchange -> {
                byte[] page = "<table><tr><td>Sunrise</td><td>06:42</td></tr><tr><td>Sunset</td><td>19:58</td></tr></table>"
                        .getBytes(StandardCharsets.UTF_8);
                // Sending the exact byte count gives the response a fixed length instead of a
                // chunked body.
                exchange.sendResponseHeaders(200, page.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(page);
                }
            });
        }
        waitForSaved();
        JSONObject scene = hubScene("Evening");
        // The weekend days save as DayBits 65 with Frequency 2, and "30 min before" saves as Delta
        // -30, which the row text confirms.
        assertEquals("2 2 65 -30", scene.getInt("TriggerType") + " " + scene.getInt("Frequency") + " " + scene.getInt("DayBits")
                + " " + scene.getInt("Delta"));
        waitFor("the schedule on the row", () -> rowsOf(scenes.getListView()).contains("Weekends, 30 min before sunset"));
    }

    @Test
    public void onceOnADateShowsTheDate() throws Exception {
        openScenesTab();
        contextMenu("All Off", "Edit");
        openEditor("Repeat");
        tap(schedule(R.id.schedule_once, OnceScheduleFragment.class), "Date");
        Calendar date = Calendar.getInstance();
        // A date a month ahead keeps the one-time run in the future; DatePicker months are
        // zero-based like Calendar's, so the values pass straight through.
        date.add(Calendar.MONTH, 1);
        ((DatePicker) screen(ScheduleDateFragment.class).getView().findViewById(R.id.date))
                .updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        back();
        TimePicker picker = time(schedule(0, OnceScheduleFragment.class), R.id.time_specifc, SpecificTimeFragment.class)
                .getView().findViewById(R.id.time);
        picker.setHour(20);
        picker.setMinute(15);
        back();
        back();
        waitForSaved();

        assertEquals(1, hubScene("All Off").getInt("Frequency"));
        // The expected text uses the device's medium date format, as the row does.
        String day = DateFormat.getMediumDateFormat(main).format(date.getTime());
        waitFor("the date on the row", () -> rowsOf(scenes.getListView()).contains(day + " at 8:15 PM"));
    }

    @Test
    public void fadeRate() throws Exception {
        openScenesTab();
        contextMenu("Evening", "Edit");
        SceneEditFragment edit = openEditor("Fade Rate");
        SceneFadeFragment fade = screen(SceneFadeFragment.class);
        shadowOf(fade.getListView()).populateItems();
        // Picker index 2 shows as 0:30 on the editor row and is stored as 4 both on the scene and
        // on the zone at index 1.
        pick(fade.getListView().findViewById(R.id.picker), 2);
        back();
        assertTrue(rowsOf(edit.getListView()).contains("Fade Rate, 0:30"));
        waitForSaved();

        JSONObject scene = hubScene("Evening");
        assertEquals(4, scene.getInt("X_RAMP_RATE"));
        assertEquals(4, scene.getJSONArray("ZoneList").getJSONObject(1).getInt("RR"));
    }

    @Test
    public void deleteAsksWhenAKeypadUsesTheScene() throws Exception {
        openScenesTab();
        contextMenu("Evening", "Remove");
        // A scene controller on the hub uses Evening, so Remove asks first; No keeps the scene,
        // and a second Remove with Yes deletes it.
        assertEquals("[A scene controller uses this scene. Delete it anyway?, No, Yes]", latestDialogText());
        dialogButton(DialogInterface.BUTTON_NEGATIVE);
        contextMenu("Evening", "Remove");
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        waitFor("the scene gone", () -> hubScene("Evening") == null && !rowsOf(scenes.getListView()).contains("Evening"));
        // After the delete, the controller's first bank has SID -1.
        assertEquals(-1, hub.sceneController(0).getJSONObject("PropertyList").getJSONArray("Banks").getJSONObject(0).getInt("SID"));

        contextMenu("All Off", "Edit");
        SceneEditFragment edit = openEditor();
        shadowOf(edit.getListView()).populateItems();
        // The editor's list button asks for confirmation; No must leave the list enabled and All
        // Off still on the hub.
        edit.getListView().findViewById(R.id.button).performClick();
        dialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(edit.getListView().isEnabled());
        assertTrue(hubScene("All Off") != null);
    }
}
