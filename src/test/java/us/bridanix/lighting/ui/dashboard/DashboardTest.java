/*
 * Drives the dashboard tab of a connected MainActivity through real touch events and list clicks,
 * then checks the hub's zone and scene properties and the dashboard's own views. open() starts
 * every test and waits until the dashboard fragment and its group buttons exist, because button()
 * and row() dereference dashboard() without a null check. The hub object and waitFor come from
 * HubTestBase; each wait names its condition. Zone 1 is the one light that starts on, zones 0 and
 * 2 start off, and zones 3 and 4 carry the shade levels.
 */
package us.bridanix.lighting.ui.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TabHost;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

import us.bridanix.lighting.Application;
import us.bridanix.lighting.HubTestBase;
import us.bridanix.lighting.R;
import us.bridanix.lighting.client.Client;
import us.bridanix.lighting.client.command.RunSceneCommand;
import us.bridanix.lighting.client.command.SetScenePropertiesCommand;
import us.bridanix.lighting.client.model.Property;
import us.bridanix.lighting.client.model.PropertyList;
import us.bridanix.lighting.client.model.Scene;
import us.bridanix.lighting.ui.MainActivity;
import us.bridanix.lighting.utils.FormatUtils;

/** The dashboard as the app shows it on the first tab, against the hub stand-in. */
public class DashboardTest extends HubTestBase {
    /**
     * Set by open(); every helper that reaches a fragment goes through this activity's fragment
     * manager.
     */
    private MainActivity activity;

    private DashboardFragment dashboard() {
        return find(activity.getSupportFragmentManager());
    }

    /**
     * Depth-first search: each fragment is checked itself before its children, and only added
     * fragments are descended into. A DashboardFragment counts only while resumed, so an instance
     * left over from an earlier tab switch is skipped in favour of the live one.
     */
    private static DashboardFragment find(FragmentManager fm) {
        for (Fragment f : fm.getFragments()) {
            if (f instanceof DashboardFragment && f.isResumed()) {
                return (DashboardFragment) f;
            }
            DashboardFragment inner = f.isAdded() ? find(f.getChildFragmentManager()) : null;
            if (inner != null) {
                return inner;
            }
        }
        return null;
    }

    private void open() {
        activity = startConnected();
        waitFor("the dashboard's buttons", () -> dashboard() != null && button(R.id.close_all_shades_button) != null);
    }

    /**
     * Each group control is a container holding a button with the shared id group_control_button,
     * so the container id picks which control. It returns null until the container is inflated,
     * which is what open() waits on.
     */
    private Button button(int containerId) {
        View container = dashboard().getView().findViewById(containerId);
        return container == null ? null : (Button) container.findViewById(R.id.group_control_button);
    }

    /**
     * The zone's PropertyList object as the hub holds it. It is read again on each call so waits
     * see fresh values.
     */
    private JSONObject zone(int zid) {
        return hub.zone(zid).optJSONObject("PropertyList");
    }

    /**
     * Builds a single-pointer event at (x, 10) with no meta state and dispatches it through the
     * view's touch path. recycle() hands the event back to the pool once dispatch returns.
     */
    private static void touch(View v, long downTime, long eventTime, int action, float x) {
        MotionEvent e = MotionEvent.obtain(downTime, eventTime, action, x, 10, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /**
     * A down and an up 50 ms apart at the same point, sent through dispatchTouchEvent rather than
     * performClick, so the button's own slide and long-press handling sees an ordinary short tap.
     */
    private void tap(Button button) {
        long down = SystemClock.uptimeMillis();
        touch(button, down, down, MotionEvent.ACTION_DOWN, 10);
        touch(button, down, down + 50, MotionEvent.ACTION_UP, 10);
    }

    /** The dashboard's scene list row showing the named scene (null if none). */
    private View row(String sceneName) {
        // Only rows that currently have views are searched, so a scene scrolled out of the list is
        // reported as absent. Every child is cast to DashboardSceneRow.
        ListView list = (ListView) dashboard().getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getChildCount(); i++) {
            DashboardSceneRow row = (DashboardSceneRow) list.getChildAt(i);
            if (row.getScene().getName().equals(sceneName)) {
                return row;
            }
        }
        return null;
    }

    /**
     * Clicks through the ListView with the row's real position and id, so the list's item-click
     * listener runs as it would for a tap.
     */
    private void tapRow(View row) {
        ListView list = (ListView) row.getParent();
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
    }

    @Test
    public void allLightsOffThenOnSwitchesEveryLightOfTheHub() {
        // All three lights must change before the text check, and the button must be enabled
        // again, so each tap is waited out fully before the next one.
        open();
        Button toggle = button(R.id.all_lights_button);
        assertEquals("All Lights Off", toggle.getText().toString());

        tap(toggle);
        waitFor("every light off", () -> !zone(0).optBoolean("Power") && !zone(1).optBoolean("Power")
                && !zone(2).optBoolean("Power"));
        waitFor("the button to offer on", () -> toggle.isEnabled() && toggle.getText().toString().equals("All Lights On"));

        tap(toggle);
        waitFor("every light on", () -> zone(0).optBoolean("Power") && zone(1).optBoolean("Power")
                && zone(2).optBoolean("Power"));
        waitFor("the button to offer off", () -> toggle.isEnabled() && toggle.getText().toString().equals("All Lights Off"));
        // After the off-and-on cycle, zone 3 must report level 100.
        assertEquals(100, zone(3).optInt("PowerLevel"));
    }

    @Test
    public void runningARecentSceneAppliesItsLevels() {
        // Scene 0 is expected to be listed as "Evening" and scene 1 as "All Off". Running scene 1
        // last turns lights 0 and 1 off, so the levels seen after the row tap can only come from
        // Evening.
        open();
        Client client = Application.getInstance().getClient();
        client.dispatchCommand(new RunSceneCommand(0), null);
        client.dispatchCommand(new RunSceneCommand(1), null);
        waitFor("both scenes listed as recent", () -> row("Evening") != null && row("All Off") != null);
        waitFor("the lights off", () -> !zone(0).optBoolean("Power") && !zone(1).optBoolean("Power"));

        tapRow(row("Evening"));
        waitFor("the scene's levels", () -> zone(0).optBoolean("Power") && zone(0).optInt("PowerLevel") == 40
                && zone(1).optBoolean("Power") && zone(1).optInt("PowerLevel") == 30);
        // Evening leaves zone 2 off, so running it must not power that zone.
        assertFalse(zone(2).optBoolean("Power"));
    }

    @Test
    public void slidingDimsTheLightsThatAreOnAndALongPressSetsAllToFull() {
        open();
        Button toggle = button(R.id.all_lights_button);
        // The slide needs room: with width 200 the moves go to x = 40, 70 and 100 at down+10, +20
        // and +30 ms, and the up lands at down+40 ms with x = 100.
        waitFor("the button laid out", () -> toggle.getWidth() >= 100);
        long down = SystemClock.uptimeMillis();
        touch(toggle, down, down, MotionEvent.ACTION_DOWN, 10);
        long time = down;
        for (int x = 40; x <= toggle.getWidth() / 2; x += 30) {
            touch(toggle, down, time += 10, MotionEvent.ACTION_MOVE, x);
        }
        SeekBar slider = (SeekBar) ((View) toggle.getParent()).findViewById(R.id.group_control_level_slider);
        assertEquals(View.VISIBLE, slider.getVisibility());
        // Progress is zero-based, so the level sent to the hub is progress + 1. Half the button's
        // width should land somewhere in 31..69.
        int level = slider.getProgress() + 1;
        assertTrue(level > 30 && level < 70);
        touch(toggle, down, time + 10, MotionEvent.ACTION_UP, toggle.getWidth() / 2);
        waitFor("the dim level", () -> zone(1).optInt("PowerLevel") == level);
        // Zones 0 and 2 were off before the slide and must stay off; only the light that is on
        // takes the dim level.
        assertFalse(zone(0).optBoolean("Power"));
        assertFalse(zone(2).optBoolean("Power"));

        // A down with no up is held while the wait runs, so the long-press path fires; the up is
        // sent only after every light has reached 100.
        long press = SystemClock.uptimeMillis();
        touch(toggle, press, press, MotionEvent.ACTION_DOWN, 10);
        waitFor("every light on at full", () -> zone(0).optBoolean("Power") && zone(2).optBoolean("Power")
                && zone(1).optInt("PowerLevel") == 100 && zone(0).optInt("PowerLevel") == 100);
        touch(toggle, press, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10);
    }

    @Test
    public void shadeButtonsReachOnlyTheShadesGroup() {
        open();
        // Collects the ZID of each SetZoneProperties command that comes back as ACTION_RESPONSE,
        // so the test can check which zone the shade buttons address.
        List<Integer> addressed = new ArrayList<>();
        LocalBroadcastManager.getInstance(activity).registerReceiver(new Client.IntentReceiver() {
            @Override
            public void onClientIntent(Context context, Client.ClientIntent intent) {
                if ("SetZoneProperties".equals(intent.getCommand().optString("Service"))) {
                    addressed.add(intent.getCommand().optInt("ZID"));
                }
            }
        }, new IntentFilter("ACTION_RESPONSE"));

        Button close = button(R.id.close_all_shades_button);
        long tapped = SystemClock.uptimeMillis();
        tap(close);
        waitFor("the shades closed", () -> zone(3).optInt("PowerLevel") == 1 && zone(4).optInt("PowerLevel") == 1);
        // the hub's report re-enables the button, well before the 10 s fallback
        waitFor("the close button enabled again", close::isEnabled);
        // Holds the re-enable to under 5 s, so it cannot have come from the 10 s timeout.
        assertTrue(SystemClock.uptimeMillis() - tapped < 5000);
        tap(button(R.id.open_all_shades_button));
        // Responses reach the receiver after the hub state changes, so the wait also covers both
        // ZIDs being recorded.
        waitFor("the shades open", () -> zone(3).optInt("PowerLevel") == 100 && zone(4).optInt("PowerLevel") == 100
                && addressed.size() == 2);
        // Both the close command and the open command go to zone 4, not to the shade in zone 3,
        // and no light zone is addressed; light 1 also stays on.
        assertEquals(List.of(4, 4), addressed);
        assertTrue(zone(1).optBoolean("Power"));
    }

    @Test
    public void upcomingListsThe48HoursAheadAndItsSwitchSkipsTheRun() {
        open();
        // Trigger times are in epoch seconds. Scene 0 fires in one hour, inside the 48-hour
        // window, and scene 1 fires in three days, outside it.
        long now = System.currentTimeMillis() / 1000;
        Client client = Application.getInstance().getClient();
        client.dispatchCommand(new SetScenePropertiesCommand(0, schedule(now + 3600)), null);
        client.dispatchCommand(new SetScenePropertiesCommand(1, schedule(now + 3 * 86400)), null);
        // Scene 1's command is dispatched second, and the wait is on its new trigger time.
        waitFor("the schedules", () -> client.getScene(1).getTriggerTime() > now);

        dashboard().getView().findViewById(R.id.upcoming_scenes).performClick();
        // The upcoming tab reuses the same ListView, so row() now yields UpcomingSceneRow views.
        // "All Off" lies beyond 48 hours and must not be listed.
        waitFor("the upcoming scene", () -> row("Evening") instanceof UpcomingSceneRow);
        assertNull(row("All Off"));

        View skip = row("Evening").findViewById(R.id.skip);
        skip.performClick();
        waitFor("the run skipped", () -> hub.scene(0).optJSONObject("PropertyList").optBoolean("Skip"));
        // Only the scene whose switch was pressed gets Skip in the hub.
        assertFalse(hub.scene(1).optJSONObject("PropertyList").optBoolean("Skip"));

        // the same day number a month ahead is a date, not today
        Calendar monthAhead = Calendar.getInstance();
        monthAhead.add(Calendar.MONTH, 1);
        client.dispatchCommand(new SetScenePropertiesCommand(1, schedule(monthAhead.getTimeInMillis() / 1000)), null);
        // Waiting for a time more than a week ahead tells the month-ahead value apart from the
        // three-day one already stored.
        waitFor("the new schedule", () -> client.getScene(1).getTriggerTime() > now + 7 * 86400);
        assertFalse(FormatUtils.formatSceneTime(client.getScene(1)).startsWith("Today"));
    }

    /**
     * A property list carrying a frequency of 1 and the trigger time, which the int cast narrows
     * from the long seconds value.
     */
    private static PropertyList schedule(long triggerTime) {
        PropertyList properties = new PropertyList();
        properties.putProperty(new Property(Scene.frequency.getKey(), 1));
        properties.putProperty(new Property(Scene.triggerTime.getKey(), (int) triggerTime));
        return properties;
    }

    @Test
    public void helpShowsByItselfOnlyTheFirstTime() {
        open();
        // On the first open, the help dialog fragment is already added under the tag
        // "fragment_help" and is showing.
        HelpDialogFragment help = (HelpDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("fragment_help");
        assertTrue(help.getDialog().isShowing());
        help.dismiss();
        View firstView = dashboard().getView();

        TabHost tabs = (TabHost) activity.findViewById(android.R.id.tabhost);
        tabs.setCurrentTabByTag("lights");
        tabs.setCurrentTabByTag("dashboard");
        // A different view object shows that the dashboard was built again after the round trip
        // through the lights tab, which is when a repeat of the help would be added.
        waitFor("the dashboard shown again", () -> dashboard() != null && dashboard().getView() != firstView);
        // Commits any pending fragment transaction, so a help fragment queued by that rebuild
        // would be found by the lookup below.
        activity.getSupportFragmentManager().executePendingTransactions();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("fragment_help"));
    }
}
