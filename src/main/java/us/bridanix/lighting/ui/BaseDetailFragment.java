/*
 * Shows one zone's state and lets the user change its level with a slider and step buttons, while
 * subclasses supply the layout, the menu and the switch-only and on/off rules. Zone data and
 * commands go through a ZoneController. That is getActivity() when it implements the interface, or else the
 * inner DefaultZoneController, which sends SetZonePropertiesCommands through the application client and
 * re-reads the zone on ACTION_ZONES_CHANGED broadcasts. User input goes from the listeners into
 * adjustLevel, and slider drags pass through the Throttler, whose blocked packet ids are released
 * when DeviceDetailsCallback sees a response. New state comes back through reloadZone, bindZone and
 * applyZoneState, which redraw the image, text and slider.
 */
package us.bridanix.lighting.ui;

import android.content.Context;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;

import us.bridanix.lighting.Application;
import us.bridanix.lighting.R;
import us.bridanix.lighting.client.Client;
import us.bridanix.lighting.client.Command;
import us.bridanix.lighting.client.ResponseCallback;
import us.bridanix.lighting.client.Response;
import us.bridanix.lighting.client.command.SetZonePropertiesCommand;
import us.bridanix.lighting.client.model.Property;
import us.bridanix.lighting.client.model.Zone;
import us.bridanix.lighting.ui.edit.EditActivity;
import us.bridanix.lighting.utils.ImageUtils;
import us.bridanix.lighting.utils.Throttler;

/**
 * Abstract class for (dimmable) device details such as light and shades.
 */
public abstract class BaseDetailFragment extends ToolbarTitleFragment {
    /**
     * Throttles the level commands sent while the slider is moved.
     */
    protected Throttler sliderHandler;
    /**
     * Zone controller, the parent activity if it implements one.
     */
    protected ZoneController zoneController;
    /**
     * Root view of this fragment.
     */
    protected View rootView;
    /**
     * Device image.
     */
    protected ImageView deviceImage;
    /**
     * Dimmer level information.
     */
    protected TextView levelText;
    /**
     * Dimmer slider bar.
     */
    protected SeekBar levelSlider;
    /**
     * Fine increment button.
     */
    protected ImageButton levelUpButton;
    /**
     * Fine decrement button.
     */
    protected ImageButton levelDownButton;
    /**
     * Device image bounds.
     */
    protected Rect deviceBounds;
    /**
     * Dimmer level slider and buttons.
     */
    protected View sliderSection;
    /**
     * Device glow image (optional).
     */
    private ImageView glowImage = null;
    /**
     * Current light zone being displayed.
     */
    protected Zone zone = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root view is kept because applyZoneState changes its background on every state
        // change.
        rootView = inflater.inflate(getLayoutId(), container, false);
        return rootView;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // The edit action shows only when there is an editable controller, the app is not in
        // remote mode, and a zone is loaded and enabled.
        boolean showOptions = zoneController != null && zoneController.isEditable() && !MainActivity.remoteMode
                && zone != null && zone.isEnabled();
        menu.findItem(R.id.action_edit).setVisible(showOptions);

        // This re-applies the title and the level state each time the menu is prepared; bindZone
        // does nothing while zone is null.
        bindZone(zone);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(getMenuId(), menu);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Every view looked up here except device_glow is used later without a null check, so each
        // subclass layout must contain them.
        levelText = ((TextView) view.findViewById(R.id.level));

        levelDownButton = (ImageButton) view.findViewById(R.id.level_down_button);
        levelDownButton.setOnClickListener(levelDownListener);

        levelUpButton = (ImageButton) view.findViewById(R.id.level_up_button);
        levelUpButton.setOnClickListener(levelUpListener);

        sliderSection = view.findViewById(R.id.slider_section);
        levelSlider = ((SeekBar) view.findViewById(R.id.level_slider));
        levelSlider.setOnSeekBarChangeListener(sliderListener);

        deviceImage = (ImageView) view.findViewById(R.id.device);
        deviceImage.addOnLayoutChangeListener(layoutListener);
        glowImage = (ImageView) view.findViewById(R.id.device_glow);

        // When the Throttler decides to send, it calls sendCurrentValue, which sends the
        // current slider level with the throttle flag set from addToPending.
        sliderHandler = new Throttler(levelSlider, "DeviceDetailsFragment") {
            @Override
            public ArrayList<Integer> sendCurrentValue(boolean addToPending) {
                // get current level and send it to the controller
                int pendingId = adjustLevel(0, addToPending);
                // The list always holds one id, which is -1 when the controller reported a
                // failure.
                ArrayList<Integer> pendingIds = new ArrayList<Integer>();
                pendingIds.add(pendingId);
                return pendingIds;
            }
        };

        // A host that supplies its own ZoneController replaces the default client-backed one.
        if (getActivity() instanceof ZoneController) {
            zoneController = (ZoneController) getActivity();
        } else {
            zoneController = new DefaultZoneController();
        }
    }

    /**
     * Sets up the toolbar and level controls based on current light state.
     */
    protected void bindZone(Zone light) {
        // A missing zone, either not yet loaded or removed, leaves the whole display unchanged.
        if (light == null) return;

        android.support.v7.app.ActionBar actionBar = ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            if (getUserVisibleHint()) actionBar.setTitle(light.getDisplayName());
        }

        if (light.isDimmable()) {
            sliderSection.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the slider's space in the layout, so non-dimmable
            // zones do not shift the other views.
            sliderSection.setVisibility(View.INVISIBLE);
        }

        applyZoneState(light);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_edit:
                // The edit screen is started for this fragment's zone id in Edit mode.
                DeviceEditActivity.startFromFragment(this, getZoneId(), EditActivity.Mode.Edit, 0);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    protected void reloadZone() {
        // This local variable shadows the zone field, so the field is not updated here; with no
        // controller, bindZone(null) is a no-op.
        Zone zone = null;
        if (zoneController != null) {
            zone = zoneController.getZone(getZoneId());
        }
        bindZone(zone);
    }

    protected abstract int getLayoutId();

    /**
     * Steps the level by the given increment, within 1 to 100, and sends it to the controller.
     */
    private int adjustLevel(int increment, boolean throttle) {
        // Slider progress 0..99 maps to levels 1..100, and the result is clamped to that range.
        // For example, progress 49 with increment 1 gives 51, and progress 99 with increment 1
        // gives min(101, 100) = 100.
        int level = Math.max(Math.min(levelSlider.getProgress() + 1 + increment, 100), 1);
        // For switch-only zones the slider and text are updated locally here, because
        // applyZoneState skips them for those zones.
        if (isSwitchOnly()) {
            levelSlider.setProgress(level - 1);
            levelText.setText(Integer.toString(level));
        }
        int pendingId = zoneController.setZoneLevel(getZoneId(), level, throttle);
        // A -1 id means the level was not sent, so the display is reloaded from the controller to
        // undo the local change.
        if (pendingId == -1) reloadZone();
        return pendingId;
    }

    /**
     * Sets up device images, text, sliders, etc based on the supplied light zone
     */
    protected void applyZoneState(Zone zone) {
        int level = zone.getPowerLevel();

        // get theme resources
        int backgroundId;
        int tintId;
        int labelTintId;
        float alphaPercent;

        // Switch-only zones are always drawn as fully on, so isOn receives 100.
        if (isSwitchOnly()) level = 100;

        if (isOn(level)) {
            // The alpha follows the level but never drops below 0.2. For example, level 10 gives
            // 0.2 and level 60 gives 0.6.
            alphaPercent = Math.max(0.2F, level / 100.0F);
            backgroundId = R.drawable.device_details_background;
            tintId = R.color.device_on_tint;
            labelTintId = R.color.device_power_label_on_tint;
        } else {
            alphaPercent = 1.0F;
            backgroundId = R.color.device_detail_background_dark;
            tintId = R.color.device_off_tint;
            labelTintId = R.color.device_power_label_off_tint;
        }

        // background tint
        rootView.setBackgroundResource(backgroundId);

        // image alpha & color tint
        deviceImage.setAlpha(alphaPercent);
        // SRC_IN repaints every opaque pixel of the image in the tint colour, keeping only its
        // shape.
        deviceImage.setColorFilter(new PorterDuffColorFilter(getResources().getColor(tintId), PorterDuff.Mode.SRC_IN));

        if (glowImage != null) {
            glowImage.setAlpha(alphaPercent);
        }

        // update level text
        if (!isSwitchOnly()) {
            levelText.setTextColor(getResources().getColor(labelTintId));
            // The text shows getEffectivePowerLevel while the slider follows getPowerLevel, and
            // progress is level minus one to match adjustLevel's mapping.
            levelText.setText(Integer.toString(zone.getEffectivePowerLevel()));
            levelSlider.setProgress(level - 1);
        }
    }

    protected abstract int getMenuId();

    protected abstract boolean isSwitchOnly();

    protected abstract boolean isOn(int level);

    /**
     * Gets the zone id from fragment arguments.
     */
    public int getZoneId() {
        // The result is -1 when the arguments carry no zone id.
        return getArguments().getInt("zone.id", -1);
    }

    @Override
    public void setUserVisibleHint(boolean visible) {
        super.setUserVisibleHint(visible);
        // The zone is reloaded only when the fragment becomes visible and isAdded() is true.
        if (visible && isAdded()) {
            reloadZone();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // onStop() stops the controller's updates and onResume() restarts them; for the default controller,
        // registering also triggers an immediate refresh.
        if (zoneController != null) zoneController.unregisterListener();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (zoneController != null) zoneController.registerListener();
    }

    private static class DeviceDetailsCallback extends ResponseCallback {

        public DeviceDetailsCallback(android.support.v4.app.Fragment fragment, String tag) {
            super(fragment, tag);
        }

        @Override
        public void onResponse(Command command, Response response) {
            super.onResponse(command, response);
            // Responses release the Throttler's block for their packet id so that the next slider
            // level can be sent.
            if (getFragment() instanceof BaseDetailFragment) {
                ((BaseDetailFragment) getFragment()).sliderHandler.unblock(response.getId());
            }
        }
    }

    /**
     * Controls zone state and registers a client intent listener.
     */
    public interface ZoneController {
        /**
         * adjustLevel treats a returned -1 as "not sent" and reloads; any other value is used as
         * the pending packet id.
         */
        int setZoneLevel(int zoneId, int level, boolean throttle);

        int setZoneOn(int zoneId, boolean on);

        Zone getZone(int zoneId);

        void registerListener();

        void unregisterListener();

        boolean isEditable();
    }

    private class DefaultZoneController extends Client.IntentReceiver implements ZoneController {
        public DefaultZoneController() {
            super();
        }

        @Override
        public int setZoneOn(int zoneId, boolean on) {
            // Switching sends the boolean POWER_KEY property, unlike setZoneLevel, which sends the
            // numeric POWER_LEVEL_KEY.
            Command command = new SetZonePropertiesCommand(zoneId, new Property(Zone.POWER_KEY, on));
            Application.getInstance().getClient().dispatchCommand(command, new DeviceDetailsCallback(BaseDetailFragment.this, "DeviceDetailsFragment"));
            return command.getId();
        }

        @Override
        public int setZoneLevel(int zoneId, int level, boolean throttle) {
            Command command = new SetZonePropertiesCommand(zoneId, new Property(Zone.POWER_LEVEL_KEY, level));

            // The throttle flag is set only by the Throttler path; button presses pass false.
            if (throttle) {
                // assign the appContextId to filter from updates
                command.setAppContextId(Application.getInstance().getClient().getLocalIpLastOctet());
            }
            Application.getInstance().getClient().dispatchCommand(command, new DeviceDetailsCallback(BaseDetailFragment.this, "DeviceDetailsFragment"));
            return command.getId();
        }

        @Override
        public void onClientIntent(Context context, Client.ClientIntent intent) {
            int zoneId = getZoneId();
            // This assigns the fragment's zone field, which the menu's edit-visibility check
            // reads.
            zone = getZone(zoneId);

            // A removed zone is only logged here; the display keeps its last state because
            // reloadZone is not called.
            if (zone == null) {
                Log.w("DeviceDetailsFragment", String.format("Zone %s has been removed, closing...", zoneId));
            } else {
                reloadZone();
            }
        }

        @Override
        public Zone getZone(int zoneId) {
            // The lookup always uses the fragment's own getZoneId() value.
            return Application.getInstance().getClient().getZone(getZoneId());
        }

        @Override
        public void registerListener() {
            IntentFilter filter = new IntentFilter("ACTION_ZONES_CHANGED");
            android.support.v4.content.LocalBroadcastManager.getInstance(getActivity()).registerReceiver(this, filter);

            // The callback runs once right after registering, so the view syncs without waiting
            // for a broadcast.
            onClientIntent(getActivity(), new Client.ClientIntent());
        }

        @Override
        public void unregisterListener() {
            android.support.v4.content.LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(this);
        }

        @Override
        public boolean isEditable() {
            return true;
        }
    }

    /**
     * Lowers the level by one.
     */
    private final View.OnClickListener levelDownListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Button steps bypass the Throttler and are sent at once with throttle false.
            adjustLevel(-1, false);
        }
    };

    /**
     * Raises the level by one.
     */
    private final View.OnClickListener levelUpListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            adjustLevel(1, false);
        }
    };

    /**
     * Synchronizes slider levels with light levels.
     */
    private final SeekBar.OnSeekBarChangeListener sliderListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
                // For switch-only zones, the number follows the thumb during a drag because
                // applyZoneState does not update the text for them.
                if (isSwitchOnly()) levelText.setText(Integer.toString(levelSlider.getProgress() + 1));
                // Sending is left to the Throttler, which decides whether a new level may go out
                // now.
                sliderHandler.sendIfReady();
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // start and stop bracket the drag, so the Throttler only sends between touch-down and
            // release.
            sliderHandler.start();
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            sliderHandler.stop();
        }
    };

    /**
     * Adjusts the level text when the layout changes.
     */
    private final View.OnLayoutChangeListener layoutListener = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            // The displayed image rectangle is used, not the view bounds, so the text tracks the
            // scaled picture.
            deviceBounds = ImageUtils.getImageDisplayRect(deviceImage);

            // The text size is a third of the image width. For example, a 300 px wide image gives
            // 100 px text.
            levelText.setTextSize(TypedValue.COMPLEX_UNIT_PX, deviceBounds.width() / 3);
            // Measuring with 0,0 (unspecified) gives the text's natural height at the new size.
            levelText.measure(0,0);
            int textHeight = levelText.getMeasuredHeight();

            ViewGroup.MarginLayoutParams deviceParams = (ViewGroup.MarginLayoutParams) deviceImage.getLayoutParams();
            ViewGroup.MarginLayoutParams textParams = (ViewGroup.MarginLayoutParams) levelText.getLayoutParams();
            // The text is centred in a square as wide as the image, starting at its top. For
            // example, width 300 and text height 100 give an extra margin of (300-100)/2 = 100.
            textParams.topMargin = deviceParams.topMargin + deviceBounds.top + (deviceBounds.width() - textHeight) / 2;
            levelText.setLayoutParams(textParams);
        }
    };
}
