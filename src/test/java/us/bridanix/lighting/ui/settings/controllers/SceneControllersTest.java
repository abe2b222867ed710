/*
 * Drives the Settings scene-controller screens through the UI under Robolectric and checks the
 * resulting hub state as JSON. Each test starts with openList, which sets the shared main
 * activity. Most tests then tap rows, open editors from the intents main or a child activity
 * started, and save through menu items. The static helpers find rows by their text and lay the
 * list out first, so rows that fit exist as child views. Because the app and hub answer
 * asynchronously, every step that depends on them polls with waitFor.
 */
package us.bridanix.lighting.ui.settings.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import us.bridanix.lighting.Application;
import us.bridanix.lighting.HubTestBase;
import us.bridanix.lighting.R;
import us.bridanix.lighting.client.command.DeleteSceneCommand;
import us.bridanix.lighting.client.model.SystemPropertyKeys;
import us.bridanix.lighting.ui.LightingFragmentTabHost;
import us.bridanix.lighting.ui.MainActivity;
import us.bridanix.lighting.ui.scenes.SceneEditActivity;

/** Settings > Scene Controllers against the hub stand-in (fixture: "Hall Keypad", SCID 0, banks Evening/All Off/empty/master off). */
public class SceneControllersTest extends HubTestBase {

    /**
     * Set only by openList; openEditor and every later use of main need openList to have run first
     * in the same test.
     */
    private MainActivity main;

    /** Opens Settings > Scene Controllers as the user does; returns the list. */
    private ListView openList() {
        main = startConnected();
        ((LightingFragmentTabHost) main.findViewById(android.R.id.tabhost)).setCurrentTabByTag("settings");
        // Polls until the row exists, because tap looks the row up and has nothing to click before
        // the settings list shows it.
        waitFor("the settings list", () -> rowWith(listIn(main.findViewById(R.id.settings_tab_content)), "Scene Controllers") != null);
        tap(listIn(main.findViewById(R.id.settings_tab_content)), "Scene Controllers");
        waitFor("the controller list", () -> rowWith(listIn(main.findViewById(R.id.settings_tab_content)), "Hall Keypad") != null);
        // Looks the list up again instead of keeping the one that was tapped, so callers get
        // whatever list the settings content holds once the controller row appears.
        return listIn(main.findViewById(R.id.settings_tab_content));
    }

    /** Opens the editor of the fixture's keypad by tapping its row in the list. */
    private SceneControllerEditActivity openEditor() {
        tap(openList(), "Hall Keypad");
        // Blocks until main has asked to start the editor, then builds the editor from that
        // intent.
        return launched(main, SceneControllerEditActivity.class);
    }

    /**
     * Gives null when the controller has no "PropertyList" object, as optJSONObject does.
     */
    private static JSONObject props(JSONObject controller) {
        return controller.optJSONObject("PropertyList");
    }

    /**
     * The index is zero-based, so index 2 is the row labelled "Bank 3" and index 3 is "Bank 4".
     */
    private static JSONObject bank(JSONObject controller, int index) {
        return props(controller).optJSONArray("Banks").optJSONObject(index);
    }

    /**
     * Depth-first, pre-order search: returns root itself if it is a ListView, else the first
     * ListView found among its descendants, else null.
     */
    static ListView listIn(View root) {
        if (root instanceof ListView) return (ListView) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                ListView list = listIn(((ViewGroup) root).getChildAt(i));
                if (list != null) return list;
            }
        }
        return null;
    }

    /** Lays the list out (all rows) and returns the row showing the text, or null. */
    static View rowWith(ListView list, String text) {
        if (list == null) return null;
        // A ListView creates child views only during layout and only for rows that fit, so a fixed
        // 1080 by 4000 pixel layout is forced first; rows below that height would not be found.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (visibleTexts(list.getChildAt(i)).contains(text)) return list.getChildAt(i);
        }
        return null;
    }

    /** A tap on the row, as the list delivers it (only to selectable rows). */
    static void tap(ListView list, String text) {
        View row = rowWith(list, text);
        // Converts the child view into its adapter position, which is what isEnabled and
        // performItemClick expect.
        int position = list.getPositionForView(row);
        // A disabled row gets no click, as on a device, so tapping it does nothing instead of
        // failing.
        if (list.getAdapter().isEnabled(position)) {
            list.performItemClick(row, position, list.getItemIdAtPosition(position));
        }
    }

    /** A tap on the row's switch or checkbox. */
    static void tapButton(ListView list, String text) {
        View row = rowWith(list, text);
        // Takes the first Button found depth-first; switches and checkboxes are CompoundButtons,
        // which extend Button, so they match.
        findButton(row).performClick();
    }

    static Button findButton(View view) {
        if (view instanceof Button) return (Button) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button button = findButton(((ViewGroup) view).getChildAt(i));
                if (button != null) return button;
            }
        }
        return null;
    }

    /** Waits until the app starts an activity of this class (skipping others) and starts it as Android would. */
    static <T extends Activity> T launched(Activity from, Class<T> type) {
        // setup() drives the new activity through create, start and resume, so its views are ready
        // when it returns.
        return Robolectric.buildActivity(type, started(from, type)).setup().get();
    }

    /** Waits until the app starts an activity of this class (skipping others); returns its intent. */
    static Intent started(Activity from, Class<? extends Activity> type) {
        // A one-element array lets the lambda store the result, since a lambda can only capture
        // effectively final locals.
        Intent[] found = new Intent[1];
        waitFor(type.getSimpleName(), () -> {
            ShadowActivity.IntentForResult next;
            // Each poll drains queued start requests until a match, discarding any of another
            // class. For example, with a scene-editor intent queued before an add intent, asking
            // for AddSceneControllerActivity drops the scene editor. Requests after the match stay
            // queued.
            while (found[0] == null && (next = shadowOf(from).getNextStartedActivityForResult()) != null) {
                if (next.intent.getComponent().getClassName().equals(type.getName())) found[0] = next.intent;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Add mode on at the hub and seen by the app: a controller paired before the app hears the mode's echo races it. */
    private void waitForAddMode() {
        // Requires both the hub's own property and the client's copy to be true before the test
        // goes on.
        waitFor("add mode at the hub and in the app", () -> hub.systemProperties().optBoolean("AddASceneController")
                && Application.getInstance().getClient().getSystemProperties()
                        .getProperty(SystemPropertyKeys.addASceneController.getKey()).asBoolean());
    }

    private static ListView rows(Activity edit) {
        return listIn(edit.findViewById(R.id.content));
    }

    @Test
    public void controllerAddedThroughTheAppIsListed() {
        ListView list = openList();
        shadowOf(main).clickMenuItem(R.id.action_add);
        AddSceneControllerActivity add = launched(main, AddSceneControllerActivity.class);
        assertEquals(add.getString(R.string.add_a_scene_controller_title), add.getSupportActionBar().getTitle().toString());
        waitForAddMode();
        // Pairs a nameless controller at the hub and gets its SCID; it runs only after add mode is
        // on at both ends.
        int scid = hub.addSceneController(null);
        // The add screen starts the editor for the newly paired controller, so the editor is
        // looked for from add, not main.
        SceneControllerEditActivity edit = launched(add, SceneControllerEditActivity.class);
        ((EditText) edit.findViewById(R.id.edit)).setText("Porch Keypad");
        shadowOf(edit).clickMenuItem(R.id.action_save);
        waitFor("the editor closed", edit::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        assertEquals("Porch Keypad", props(hub.sceneController(scid)).optString("Name"));
        // Reuses the list from openList; each poll lays it out again, so rows added after the save
        // are picked up.
        waitFor("the new controller listed", () -> rowWith(list, "Porch Keypad") != null);
    }

    @Test
    public void bankSetToASceneIsSaved() {
        SceneControllerEditActivity edit = openEditor();
        tap(rows(edit), "Bank 3");
        waitFor("the bank screen", () -> rowWith(rows(edit), "Button Behavior") != null);
        // Picks the scene for the bank; the assertion below expects the scene labelled "Evening"
        // to have SID 0.
        tap(rows(edit), "Evening");
        // Back leaves the bank screen but stays in the same activity; the "Night Mode" row marks
        // the editor's first screen.
        edit.onBackPressed();
        waitFor("the editor", () -> rowWith(rows(edit), "Night Mode") != null);
        shadowOf(edit).clickMenuItem(R.id.action_save);
        waitFor("the editor closed", edit::isFinishing);
        assertEquals(0, bank(hub.sceneController(0), 2).optInt("SID"));
    }

    @Test
    public void emptyNameIsRefused() {
        SceneControllerEditActivity edit = openEditor();
        ((EditText) edit.findViewById(R.id.edit)).setText("");
        shadowOf(edit).clickMenuItem(R.id.action_save);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(edit.getString(R.string.scene_controller_save_error_name_empty), shadowOf(dialog).getTitle().toString());
        assertFalse(edit.isFinishing());
        // Checks that the rows are still usable after the refusal, so the user can fix the name.
        assertTrue(rows(edit).isEnabled());
        assertEquals("Hall Keypad", props(hub.sceneController(0)).optString("Name"));
    }

    @Test
    public void removedControllerIsGone() {
        ListView list = openList();
        // A long press opens a menu dialog of actions; the loop clicks the entry whose text is
        // "Remove".
        rowWith(list, "Hall Keypad").performLongClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        for (int i = 0; i < shadowOf(menu).getAdapter().getCount(); i++) {
            if ("Remove".equals(shadowOf(menu).getAdapter().getItem(i).toString())) shadowOf(menu).clickOnItem(i);
        }
        waitFor("the controller removed at the hub", () -> hub.sceneController(0) == null);
        waitFor("the row gone", () -> rowWith(list, "Hall Keypad") == null);
    }

    @Test
    public void removeButtonOfTheEditorRemovesAndCloses() {
        SceneControllerEditActivity edit = openEditor();
        // Clicks the row's own button rather than sending an item click, because this row acts
        // through its button.
        tapButton(rows(edit), "Remove Scene Controller");
        waitFor("the controller removed at the hub", () -> hub.sceneController(0) == null);
        waitFor("the editor closed", edit::isFinishing);
    }

    @Test
    public void bankBehaviourMasterOffAndNightModeRules() {
        SceneControllerEditActivity edit = openEditor();
        tap(rows(edit), "Bank 4");
        waitFor("bank 4 (master off)", () -> rowWith(rows(edit), "Button Behavior") != null);
        // No behaviour choice while master off is assigned; choosing a scene makes it available.
        assertFalse(rowWith(rows(edit), "Turn Scene On").isEnabled());
        // Picking a scene for bank 4, which starts out as master off, is what enables the
        // behaviour row.
        tap(rows(edit), "Evening");
        assertTrue(rowWith(rows(edit), "Turn Scene On").isEnabled());
        tap(rows(edit), "Turn Scene On");
        waitFor("the behaviour screen", () -> rowWith(rows(edit), "Toggle Scene On/Off") != null);
        tapButton(rows(edit), "Toggle Scene On/Off");
        // The two behaviour options exclude each other: checking Toggle unchecks Turn Scene On.
        assertTrue(((CompoundButton) findButton(rowWith(rows(edit), "Toggle Scene On/Off"))).isChecked());
        assertFalse(((CompoundButton) findButton(rowWith(rows(edit), "Turn Scene On"))).isChecked());
        edit.onBackPressed();
        // A toggling bank cannot be master off.
        waitFor("bank 4 again", () -> rowWith(rows(edit), "Master Off") != null);
        assertFalse(rowWith(rows(edit), "Master Off").isEnabled());
        edit.onBackPressed();
        waitFor("the editor", () -> rowWith(rows(edit), "Night Mode") != null);
        // Night Mode starts off in the fixture, so one click turns it on, which the hub assertion
        // below expects.
        tapButton(rows(edit), "Night Mode");
        shadowOf(edit).clickMenuItem(R.id.action_save);
        waitFor("the editor closed", edit::isFinishing);
        assertTrue(props(hub.sceneController(0)).optBoolean("NightMode"));
        assertEquals(0, bank(hub.sceneController(0), 3).optInt("SID"));
        assertTrue(bank(hub.sceneController(0), 3).optBoolean("Toggleable"));
    }

    @Test
    public void addingWithNoScenesOffersToCreateOneFirst() {
        openList();
        // The hub loses both scenes (the app's own DeleteScene command).
        Application.getInstance().getClient().dispatchCommand(new DeleteSceneCommand(0), null);
        Application.getInstance().getClient().dispatchCommand(new DeleteSceneCommand(1), null);
        // The no-scenes prompt depends on the client's scene list, so the test waits for that list
        // to be empty, not only for the hub.
        waitFor("no scenes", () -> Application.getInstance().getClient().getSceneList().isEmpty());
        shadowOf(main).clickMenuItem(R.id.action_add);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.add_a_scene_controller_no_scenes), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent sceneEditor = started(main, SceneEditActivity.class);
        // A successful scene editor result should make main go on to start the add screen; the
        // test only checks that it was started.
        shadowOf(main).receiveResult(sceneEditor, Activity.RESULT_OK, null);
        started(main, AddSceneControllerActivity.class);
    }

    @Test
    public void leavingTheAddFlowEndsAddModeOrRemovesTheUnnamedController() {
        openList();
        shadowOf(main).clickMenuItem(R.id.action_add);
        AddSceneControllerActivity add = launched(main, AddSceneControllerActivity.class);
        waitForAddMode();
        // Done ends the add flow; add mode has to go off both at the hub and in the client's copy.
        shadowOf(add).clickMenuItem(R.id.action_done);
        waitFor("add mode off at the hub and in the app", () -> !hub.systemProperties().optBoolean("AddASceneController")
                && !Application.getInstance().getClient().getSystemProperties()
                        .getProperty(SystemPropertyKeys.addASceneController.getKey()).asBoolean());

        shadowOf(main).clickMenuItem(R.id.action_add);
        AddSceneControllerActivity again = launched(main, AddSceneControllerActivity.class);
        waitForAddMode();
        // The controller is paired with no name, so leaving the editor without saving should
        // remove it.
        int scid = hub.addSceneController(null);
        SceneControllerEditActivity edit = launched(again, SceneControllerEditActivity.class);
        // Back on the editor's first screen: Android calls finish() (Robolectric's onBackPressed skips the override).
        edit.finish();
        waitFor("the unnamed controller removed", () -> hub.sceneController(scid) == null);
    }
}
