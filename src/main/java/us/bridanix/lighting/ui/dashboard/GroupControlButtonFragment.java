package us.bridanix.lighting.ui.dashboard;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

import us.bridanix.lighting.Application;
import us.bridanix.lighting.R;
import us.bridanix.lighting.client.Client;
import us.bridanix.lighting.client.Command;
import us.bridanix.lighting.client.Response;
import us.bridanix.lighting.client.ResponseCallback;
import us.bridanix.lighting.client.command.SetZonePropertiesCommand;
import us.bridanix.lighting.client.model.Property;
import us.bridanix.lighting.client.model.PropertyList;
import us.bridanix.lighting.client.model.Zone;
import us.bridanix.lighting.utils.Throttler;

/**
 * GroupControlButton
 *
 * A button used to turn multiple zones on or off, with a slider for setting their level.
 */
public class GroupControlButtonFragment extends Fragment
{
    /**
     * Releases the slider throttle for each level command once its response arrives, so the next
     * slider position can be sent.
     */
    private static class GroupResponseHandler extends ResponseCallback
    {
        public GroupResponseHandler(GroupControlButtonFragment owner, String tag)
        {
            super(owner, tag);
        }

        @Override
        public void onResponse(Command command, Response response)
        {
            super.onResponse(command, response);

            // The owner may be of another type, so it is checked before casting.
            if (getFragment() instanceof GroupControlButtonFragment) {
                ((GroupControlButtonFragment)getFragment()).sliderController.unblock(command.getId());
            }
        }
    }

    public static enum ButtonMode
    {
        GROUP_BUTTON_ON,
        GROUP_BUTTON_OFF,
        GROUP_BUTTON_TOGGLE
    }

    /**
     * Interface to be notified of a state change for the group as a whole.
     */
    public interface OnStateChangeListener
    {
        void onStateChanged(boolean isAnyOn);
    }

    /**
     * The device types the button controls. getVisibleZones keeps
     * only zones whose type is listed, so an empty list leaves no zones at all.
     */
    private ArrayList<Zone.DeviceType> controlledTypes = new ArrayList<Zone.DeviceType>();
    private ButtonMode mode;
    private Button toggleButton;

    private ViewGroup sliderSection;
    private SeekBar levelSlider;
    private TextView levelLabel;

    private VelocityTracker velocityTracker;
    private GestureDetector gestureDetector;
    private Throttler sliderController;

    /**
     * Zone ids of tap commands still awaiting a zones-changed intent. The button stays disabled
     * until this empties or the timeout fires.
     */
    private final ArrayList<Integer> pendingZoneIds = new ArrayList<Integer>();
    private final Handler handler = new Handler();

    private int onLabel = 0;
    private int offLabel = 0;

    private OnStateChangeListener stateListener = null;

    private final Client.IntentReceiver intentListener = new Client.IntentReceiver()
    {
        @Override
        public void onClientIntent(Context context, Client.ClientIntent intent)
        {
            if (pendingZoneIds.size() > 0) {
                try {
                    if (intent.getResponse() != null) {
                        int zoneId = intent.getResponse().getInt("ZID");
                        // Boxing forces remove(Object). A bare int would call remove(index) and
                        // drop the wrong entry or throw.
                        pendingZoneIds.remove(new Integer(zoneId));
                    }
                } catch (JSONException e) {
                    Log.e("GroupControlButtonFrag", "Failed to parse packet response from intent", e);
                }

                // if there are no more outstanding packets, re-enable the button
                if (pendingZoneIds.isEmpty()) {
                    finishPending();
                }

            } else if (mode == ButtonMode.GROUP_BUTTON_TOGGLE) {
                // we don't have any pending actions, so just update the button (the on and off
                // modes always show a fixed label)
                refreshButton();
            }
        }
    };

    /**
     * Re-enables the button if some zones never report back within the delay posted in
     * sendTapCommand.
     */
    private final Runnable timeoutRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // if any of the setLevel packets timed out, just clean up
            finishPending();
        }
    };

    private final GestureDetector.OnGestureListener gestureListener = new GestureDetector.OnGestureListener()
    {
        @Override
        public boolean onDown(MotionEvent e) {
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) { }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            sendTapCommand();
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Scrolling drives the slider directly. Returning true keeps the touch listener from
            // treating the move as unhandled.
            handleSlide(levelSlider, e2);
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            // Long press sends full level with onlyIfChanging false, so zones that are off are
            // powered on as well.
            sendLevel(100, false);
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return false;
        }
    };

    private int labelFor(boolean isOn)
    {
        return isOn ? onLabel : offLabel;
    }

    /**
     * Sends one SetZonePropertiesCommand per visible zone and returns their command ids for the throttler.
     */
    private ArrayList<Integer> sendLevel(int level, boolean onlyIfChanging)
    {
        ArrayList<Integer> list = new ArrayList<Integer>();

        // get and send the data for the overall level
        List<Zone> zones = getVisibleZones();
        // If a zone is named "shades", only that zone receives the shade level and the other shade
        // zones are skipped.
        boolean hasShadesZone = false;
        for (Zone zone : zones) {
            if (zone.getName().equals("shades")) {
                hasShadesZone = true;
            }
        }

        for (Zone zone : zones) {
            PropertyList plist = new PropertyList();

            if (zone.getDeviceType() != Zone.DeviceType.Shade &&
                zone.getDeviceType() != Zone.DeviceType.ShadeGroup)
            {
                if (!zone.isPowerOn() && !onlyIfChanging) {
                    plist.putProperty(new Property(Zone.POWER_KEY, true));
                }
                if (zone.isPowerOn() || !onlyIfChanging) {
                    plist.putProperty(new Property(Zone.POWER_LEVEL_KEY, level));
                }
            }

            if (zone.getDeviceType() == Zone.DeviceType.Shade ||
                zone.getDeviceType() == Zone.DeviceType.ShadeGroup)
            {
                if (!hasShadesZone || zone.getName().equals("shades")) {
                    plist.putProperty(new Property(Zone.POWER_LEVEL_KEY, level));
                }
            }

            // only send the command if there's content
            if (!plist.isEmpty()) {
                Command cmd = new SetZonePropertiesCommand(zone.getZoneId(), plist);
                list.add(cmd.getId());
                Application.getInstance().getClient().dispatchCommand(cmd, new GroupResponseHandler(this, "GroupControlButtonFrag"));
            }
        }

        return list;
    }

    /**
     * Handles detected sliding/scrolling interactions.
     *
     * @param seekbar SeekBar
     * @param e MotionEvent of the scroll.
     */
    private void handleSlide(View seekbar, MotionEvent e)
    {
        // update our velocity tracker
        velocityTracker.addMovement(e);
        // Velocity is in pixels per second. A horizontal speed above 200 px/s opens the slider.
        velocityTracker.computeCurrentVelocity(1000);
        float velocityX = Math.abs(velocityTracker.getXVelocity());
        float velocityY = Math.abs(velocityTracker.getYVelocity());

        // prefer horizontal movement
        // also, check if we need to toggle the level slider
        if (velocityX > velocityY && velocityX > 200.0f) {
            // horizontal movement is faster, so show the slider
            showSlider();
        }

        int width = seekbar.getWidth();
        int max = 100;
        // The width is split into 100 sections. For example, a 500 px bar gives a section of 5, so
        // x = 237 gives level 47, shown as 48. Below 100 px the section is 0, and the float
        // division gives an infinite result that is clamped to 99.
        int sectionWidth = width / max;
        int level = (int)Math.floor(Math.max(0, e.getX()) / sectionWidth);
        level = Math.max(level, 0);
        // Progress stays within 0..99. The label and the sent level are progress + 1, so the range
        // is 1..100.
        level = Math.min(level, 99);
        levelSlider.setProgress(level);
        levelLabel.setText(String.valueOf(level + 1));
        sliderController.sendIfReady();
    }

    private void refreshButton()
    {
        // In non-toggle modes isAnyOn stays false, so the button always shows the off label.
        if (isAdded()) {
            boolean isAnyOn = false;
            if (mode == ButtonMode.GROUP_BUTTON_TOGGLE) {
                isAnyOn = isAnyOn();
                Object tag = toggleButton.getTag();
                // The tag holds the last state shown. An unchanged state returns early, so the
                // listener is notified only on a real change.
                if (tag != null && tag instanceof Boolean && ((Boolean)tag).booleanValue() == isAnyOn) {
                    return;
                }
                if (stateListener != null) {
                    stateListener.onStateChanged(isAnyOn);
                }
            }

            toggleButton.setText(labelFor(isAnyOn));
            toggleButton.setTag(isAnyOn);
        }
    }

    private void finishPending()
    {
        // Cancels the timeout first, so a late run cannot re-enable the button during a later tap.
        handler.removeCallbacks(timeoutRunnable);
        pendingZoneIds.clear();
        toggleButton.setEnabled(true);
        refreshButton();
    }

    private boolean isAnyOn()
    {
        boolean isAnyOn = false;
        for (Zone zone : getVisibleZones()) {
            if (zone.getDeviceType() == Zone.DeviceType.Shade ||
                zone.getDeviceType() == Zone.DeviceType.ShadeGroup)
            {
                // Shades report state through their level, where 1 means closed. Any level above 1
                // counts as on.
                isAnyOn |= zone.getPowerLevel() > 1;
            } else {
                isAnyOn |= zone.isPowerOn();
            }
        }
        return isAnyOn;
    }

    private List<Zone> getVisibleZones()
    {
        List<Zone> zones = Application.getInstance().getClient().getZoneList();
        List<Zone> excluded = new ArrayList<Zone>();
        // only zones whose device type is in the list are kept
        for (Zone zone : zones) {
            if (!controlledTypes.contains(zone.getDeviceType())) {
                excluded.add(zone);
            }
        }
        for (Zone zone : excluded) {
            // Removes entries from the list returned by the client, not from a local copy built
            // here.
            zones.remove(zone);
        }

        return zones;
    }

    private void sendTapCommand()
    {
        List<Zone> zones = getVisibleZones();
        if (zones.isEmpty()) {
            return;
        }

        // Replies to an earlier tap are forgotten. Only the commands sent below are awaited.
        pendingZoneIds.clear();

        // determine if we need to toggle the power on or off
        boolean myPower;
        switch (mode) {
            case GROUP_BUTTON_ON:
                myPower = true;
                break;
            case GROUP_BUTTON_OFF:
                myPower = false;
                break;
            case GROUP_BUTTON_TOGGLE:
                // Toggle inverts the state last shown on the button, which refreshButton stores in
                // the tag.
                myPower = !(boolean)toggleButton.getTag();
                break;
            default:
                myPower = false;
                break;
        }

        // disable the button for now and start the timeout counter
        toggleButton.setEnabled(false);
        // Fallback after 10 s in case some zones never confirm.
        handler.postDelayed(timeoutRunnable, 10000L);

        // check to see if we have a zone named "shades"
        // if so, don't open/close zones individually
        boolean hasShadesZone = false;
        for (Zone zone : zones) {
            if (zone.getName().equals("shades")) {
                hasShadesZone = true;
            }
        }

        // toggle on or off depending on the new state of the button
        for (Zone zone : zones) {
            SetZonePropertiesCommand cmd = null;
            if (zone.getDeviceType() == Zone.DeviceType.Shade ||
                zone.getDeviceType() == Zone.DeviceType.ShadeGroup)
            {
                if (!hasShadesZone || zone.getName().equals("shades")) {
                    // Shades have no power flag. Open sends level 100 and close sends level 1,
                    // matching the threshold in isAnyOn.
                    cmd = new SetZonePropertiesCommand(zone.getZoneId(), new Property(Zone.POWER_LEVEL_KEY, myPower ? 100 : 1));
                }
            } else if (zone.isPowerOn() != myPower) {
                cmd = new SetZonePropertiesCommand(zone.getZoneId(), new Property(Zone.POWER_KEY, myPower));
            }

            if (cmd != null) {
                Application.getInstance().getClient().dispatchCommand(cmd, new ResponseCallback(this, "GroupControlButtonFrag"));
                pendingZoneIds.add(zone.getZoneId());
            }
        }

        // Every zone already had the target state, so nothing is awaited.
        if (pendingZoneIds.isEmpty()) {
            finishPending();
        }
    }

    private void showSlider()
    {
        if (sliderSection.getVisibility() != View.VISIBLE) {
            // The slider opens only when it can act. With everything off, sendLevel would skip
            // every light, unless shade types are among the controlled types.
            if (isAnyOn() ||
                controlledTypes.contains(Zone.DeviceType.Shade) ||
                controlledTypes.contains(Zone.DeviceType.ShadeGroup))
            {
                sliderController.start();
                sliderSection.setVisibility(View.VISIBLE);
                levelSlider.setVisibility(View.VISIBLE);
                toggleButton.setText("");
                // The dimmed button sits behind the slider while dragging, and its label is
                // cleared.
                toggleButton.setAlpha(0.33f);
            }
        }
    }

    private void hideSlider()
    {
        if (sliderSection.getVisibility() != View.INVISIBLE) {
            sliderSection.setVisibility(View.INVISIBLE);
            levelSlider.setVisibility(View.INVISIBLE);
            toggleButton.setAlpha(1f);
            if (mode == ButtonMode.GROUP_BUTTON_TOGGLE) {
                toggleButton.setText(labelFor(isAnyOn()));
            } else {
                toggleButton.setText(labelFor(false));
            }
            // Stops the throttler after the slider hides. Further drags are ignored until
            // showSlider starts it again.
            sliderController.stop();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.group_control_button_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        toggleButton = (Button)view.findViewById(R.id.group_control_button);
        toggleButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                // if the gesture detector didn't handle the event, check for the end of the touch
                if (!gestureDetector.onTouchEvent(motionEvent)) {
                    if (motionEvent.getAction() == MotionEvent.ACTION_UP ||
                        motionEvent.getAction() == MotionEvent.ACTION_CANCEL)
                    {
                        // The tracker is recycled and cleared at the end of every touch, so each
                        // gesture gets a fresh one on ACTION_DOWN.
                        if (velocityTracker != null) {
                            velocityTracker.recycle();
                            velocityTracker = null;
                        }
                        hideSlider();
                        return false;
                    }

                    // the touch is starting, so use this frame to initialize our velocity tracker
                    else if (motionEvent.getAction() == MotionEvent.ACTION_DOWN &&
                             velocityTracker == null)
                    {
                        // obtain a new Velocity Tracker to watch for touch movement
                        velocityTracker = VelocityTracker.obtain();
                    }

                    return false;
                } else {
                    return true;
                }
            }
        });

        // initialize state variables
        gestureDetector = new GestureDetector(getActivity(), gestureListener);

        // grab our level slider components
        sliderSection = (ViewGroup)view.findViewById(R.id.group_control_slider_section);
        levelSlider = (SeekBar)view.findViewById(R.id.group_control_level_slider);
        levelLabel = (TextView)view.findViewById(R.id.group_control_level_label);

        sliderController = new Throttler(levelSlider, "GroupControlButtonFrag")
        {
            @Override
            public ArrayList<Integer> sendCurrentValue(boolean onlyIfChanging)
            {
                // The throttler calls this to send the current slider value and to learn which
                // command ids to wait for.
                int level = levelSlider.getProgress();

                // level is 0 based, but we want it to start at 1 instead
                level += 1;

                // Passes true, so slider changes adjust lights that are already on but never
                // switch on lights that are off.
                return sendLevel(level, true);
            }
        };
    }

    /**
     * Adds a zone device type to the list of types this button controls;
     * zones of types not in the list are left out.
     *
     * @param type DeviceType
     */
    public void addControlledType(Zone.DeviceType type)
    {
        // Duplicates are ignored, so adding the same type twice is harmless.
        if (!controlledTypes.contains(type)) {
            controlledTypes.add(type);
        }
    }

    /**
     * Sets up the button look and feel.
     * @param mode ButtonMode
     * @param offLabel Resource id for the off string.
     * @param onLabel Resource id for the on string.
     * @param listener Listens to state changes for the group as a whole.
     */
    public void configure(ButtonMode mode, int offLabel, int onLabel, OnStateChangeListener listener)
    {
        // Must be called before onResume() runs. Otherwise mode is null and the labels stay 0.
        this.mode = mode;
        this.offLabel = offLabel;
        this.onLabel = onLabel;
        stateListener = listener;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Every mode hears zone changes, which clear the zones a tap still awaits.
        android.support.v4.content.LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
            intentListener, new IntentFilter("ACTION_ZONES_CHANGED"));
        if (mode == ButtonMode.GROUP_BUTTON_TOGGLE) {
            // A blank intent refreshes the button at once when nothing is pending, rather than
            // waiting for the next zone change.
            intentListener.onClientIntent(getActivity(), new Client.ClientIntent());

            if (stateListener != null) {
                stateListener.onStateChanged(isAnyOn());
            }
        }

        refreshButton();
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Mirrors the registration in onResume().
        android.support.v4.content.LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(intentListener);
    }
}
