/*
 * Runs the add-a-light screen: it switches the system's addALight property on, waits for the
 * system to report a new zone, then opens the device editor for that zone in Add mode. A ZoneAdded
 * status update records the new zone's ID. The later ReportZoneProperties reply for that ID opens
 * the editor, first asking whether the light is a dimmer or a switch when its type can't be
 * resolved. Status updates about any other zone show an already-added dialog, and an addALight of
 * false seen while the add is pending closes the screen. setupViews turns add mode on again on
 * every resume and on return from the editor or the lights list, and onStop turns it off if no
 * zone arrived.
 */
package us.bridanix.lighting.ui.lights;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.json.JSONException;

import us.bridanix.lighting.Application;
import us.bridanix.lighting.R;
import us.bridanix.lighting.client.Client;
import us.bridanix.lighting.client.Command;
import us.bridanix.lighting.client.Response;
import us.bridanix.lighting.client.ResponseCallback;
import us.bridanix.lighting.client.command.SetSystemPropertiesCommand;
import us.bridanix.lighting.client.command.DeleteZoneCommand;
import us.bridanix.lighting.client.model.DeviceInfo;
import us.bridanix.lighting.client.model.Property;
import us.bridanix.lighting.client.model.SystemPropertyKeys;
import us.bridanix.lighting.client.model.Zone;
import us.bridanix.lighting.client.model.Zone.DeviceType;
import us.bridanix.lighting.ui.BaseActivity;
import us.bridanix.lighting.ui.DeviceEditActivity;
import us.bridanix.lighting.ui.FragmentContainerActivity;
import us.bridanix.lighting.ui.HavingTroubleActivity;
import us.bridanix.lighting.ui.edit.EditActivity;
import us.bridanix.lighting.ui.settings.ShadesSettingsFragment;
import us.bridanix.lighting.ui.settings.UpdateFragment;

public class AddLightActivity extends BaseActivity {
    /**
     * Request codes that onActivityResult uses to tell a return from the device editor apart from
     * a return from the lights list.
     */
    private static final int REQUEST_DEVICE_ADD = 100;
    private static final int REQUEST_LIGHT_LIST = 101;

    /**
     * True from enableAddLight until a ZoneAdded update arrives or one of the three buttons leaves
     * the screen. While it is true, onStop switches addALight off, and an addALight of false seen
     * by systemPropertiesReceiver closes the screen.
     */
    private boolean addLightActive = false;
    /**
     * Fragment class the option button opens. setupViews sets it from the firmware info; when that
     * info is null it keeps its previous value, which starts out empty.
     */
    private String fragmentClassName = "";
    /**
     * Dialog for a light that was already added. It is kept so that a second ZonePropertiesChanged
     * arriving while it is open rewrites its message instead of stacking another dialog.
     */
    AlertDialog alertDialog;

    /**
     * ID of the zone added during the current round, or -1 while none has been reported; set from
     * ZoneAdded and reset to -1 by enableAddLight.
     */
    private int newZoneId = -1;

    /**
     * Registered from onResume until onPause; it reads the client's cached addALight property
     * rather than anything carried in the intent.
     */
    private final BroadcastReceiver systemPropertiesReceiver = new Client.IntentReceiver() {
        @Override
        public void onClientIntent(Context context, Client.ClientIntent intent) {
            // We need to know if the user cancelled this add operation by some
            // other entity pressing the add light button.
            if (addLightActive) {
                final Client client = Application.getInstance().getClient();
                final Property addALight = client.getSystemProperties().getProperty(SystemPropertyKeys.addALight.getKey());
                // A missing property is not taken as a cancel; only an explicit false while the
                // add is pending finishes the screen.
                if (addALight != null && !addALight.asBoolean()) {
                    Log.i("AddLightActivity", "AddALight cancelled from other source, closing...");
                    // Someone else cancelled this operation. Nothing more for
                    // us to do here.
                    finish();
                }
            }
        }
    };

    /**
     * Registered from onStart until onStop, so it is listening again whenever this screen returns
     * from the editor or the option screens. Only a ReportZoneProperties reply whose ZID matches
     * newZoneId opens the editor.
     */
    private final BroadcastReceiver zoneResponseReceiver = new ResponseCallback(this, "AddLightActivity", false) {
        @Override
        public void onResponse(Command command, Response response) {
            // super is called first for every response, before the service filtering below.
            super.onResponse(command, response);

            // Replies to the addALight commands are only logged.
            if ("SetSystemProperties".equals(response.getService())) {
                Log.d("AddLightActivity", response.toString());
            } else if ("ReportZoneProperties".equals(response.getService())) {
                try {
                    // Replies for other zones are ignored; a reply without a readable ZID ends in
                    // the catch below.
                    if (newZoneId == response.getInt("ZID")) {
                        Log.d("AddLightActivity", "Got properties for new zone: " + newZoneId);

                        final Client client = Application.getInstance().getClient();
                        Zone zone = client.getZone(newZoneId);
                        // Only an Unknown result triggers the type picker; any resolved type goes
                        // straight to the editor in the else branch.
                        DeviceType deviceType = zone.resolveDeviceType(false);
                        if (deviceType == DeviceType.Unknown) {
                            // Ask for the type of light; a cancel moves on without an answer.
                            AlertDialog.Builder builder = new AlertDialog.Builder(AddLightActivity.this);
                            builder.setTitle(R.string.add_a_light_select_title);
                            builder.setItems(R.array.add_a_light_select_items, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // which is the tapped item's index in
                                    // add_a_light_select_items. 0 gives Dimmer and 1 gives Switch;
                                    // any other index keeps Unknown but still opens the editor.
                                    DeviceType deviceType = DeviceType.Unknown;
                                    switch (which) {
                                        case 0:
                                            deviceType = DeviceType.Dimmer;
                                            break;
                                        case 1:
                                            deviceType = DeviceType.Switch;
                                            break;
                                        default:
                                            break;
                                    }

                                    // The editor's result comes back to onActivityResult under
                                    // REQUEST_DEVICE_ADD.
                                    DeviceEditActivity.startWithDeviceType(AddLightActivity.this, newZoneId,
                                            EditActivity.Mode.Add, REQUEST_DEVICE_ADD, deviceType);
                                }
                            });
                            // Cancelling the type picker skips the editor. It removes the new
                            // zone and starts listening again through cancelListener.
                            builder.setOnCancelListener(cancelListener);
                            builder.show();
                        } else {
                            // Known type: the editor is started without a type argument.
                            DeviceEditActivity.start(AddLightActivity.this, newZoneId, EditActivity.Mode.Add, REQUEST_DEVICE_ADD);
                        }
                    }
                } catch (JSONException e) {
                    Log.e("AddLightActivity", "Could not get ZID from response: " + response, e);
                }
            }
        }
    };

    /**
     * Used only as the type picker's cancel handler in this class. It discards the pending zone
     * and restarts add mode so the user can try again.
     */
    private final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            // A removal is sent only when a zone was actually added. enableAddLight then clears
            // newZoneId back to -1.
            if (newZoneId != -1) {
                // The untyped new zone is removed again
                Client client = Application.getInstance().getClient();
                // The delete is dispatched before enableAddLight resets newZoneId, so it still
                // carries the new zone's ID.
                client.dispatchCommand(new DeleteZoneCommand(newZoneId), new ResponseCallback(AddLightActivity.this, "AddLightActivity"));
            }

            enableAddLight();
        }
    };

    /**
     * Registered from onResume until onPause; it handles the ZoneAdded and ZonePropertiesChanged
     * status updates and ignores every other service.
     */
    private final BroadcastReceiver zoneStatusReceiver = new Client.IntentReceiver() {
        @Override
        public void onClientIntent(Context context, Client.ClientIntent intent) {
            Response response = intent.getStatusUpdate();

            if ("ZoneAdded".equals(response.getService())) {
                try {
                    // Recording the ID lets zoneResponseReceiver match the later
                    // ReportZoneProperties reply. Clearing addLightActive means onStop no longer
                    // switches addALight off, and an addALight of false no longer closes the
                    // screen.
                    newZoneId = response.getInt("ZID");
                    addLightActive = false;
                    Log.d("AddLightActivity", "Zone added: " + newZoneId);
                } catch (JSONException e) {
                    Log.e("AddLightActivity", "Could not get ZID from response: " + response, e);
                }
            } else if ("ZonePropertiesChanged".equals(response.getService())) {
                try {
                    int zoneId = response.getInt("ZID");
                    // Ignore our new zone.
                    if (newZoneId != zoneId) {
                        Log.d("AddLightActivity", "Got properties changed for zone: " + zoneId);

                        // A different zone changed. Let the user know that this light
                        //    has already been added.
                        String zoneName = null;
                        // A zone the client doesn't know yet is named with the add_a_light_unknown
                        // string instead.
                        Zone zone = Application.getInstance().getClient().getZone(zoneId);
                        if (zone != null) {
                            zoneName = zone.getDisplayName();
                        } else {
                            zoneName = getString(R.string.add_a_light_unknown);
                        }

                        // isDialogShowing returns false for a null dialog, so the first duplicate
                        // takes the create branch.
                        if (isDialogShowing(alertDialog)) {
                            // The dialog is already showing - just modify the text
                            Log.d("AddLightActivity", "Already displaying alert for duplicate light, updating it.");
                            alertDialog.setMessage(getString(R.string.add_a_light_already_added, zoneName));
                        } else {
                            AlertDialog.Builder builder = new AlertDialog.Builder(AddLightActivity.this);
                            builder.setMessage(getString(R.string.add_a_light_already_added, zoneName));
                            // The OK button has no listener; pressing it only dismisses the
                            // dialog.
                            builder.setNeutralButton(R.string.ok, null);
                            alertDialog = builder.create();
                            alertDialog.show();
                        }
                    } else {
                        Log.i("AddLightActivity", "Ignore zone change from new zone: " + response);
                    }
                } catch (JSONException e) {
                    Log.e("AddLightActivity", "Could not get ZID from response: " + response, e);
                }
            }
        }
    };

    /**
     * Leaves for the troubleshooting screen. addLightActive is cleared before the off command is
     * sent, so the resulting property change won't finish this screen and onStop won't send a
     * second off. The option and lights buttons below take the same steps, and on return onResume
     * turns add mode back on.
     */
    private final View.OnClickListener troubleClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            addLightActive = false;
            Application.getInstance().getClient().dispatchCommand(
                    new SetSystemPropertiesCommand(new Property(SystemPropertyKeys.addALight, false)), null);

            Intent intent = new Intent(AddLightActivity.this, HavingTroubleActivity.class);
            startActivity(intent);
        }
    };

    private final View.OnClickListener optionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            addLightActive = false;
            Application.getInstance().getClient().dispatchCommand(
                    new SetSystemPropertiesCommand(new Property(SystemPropertyKeys.addALight, false)), null);

            Intent intent = new Intent(AddLightActivity.this, FragmentContainerActivity.class);
            // fragmentClassName is still empty here if setupViews never got system info.
            intent.putExtra("EXTRA_FRAGEMNT_CLASS_NAME", fragmentClassName);
            startActivity(intent);
        }
    };

    private final View.OnClickListener lightsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            addLightActive = false;
            Application.getInstance().getClient().dispatchCommand(
                    new SetSystemPropertiesCommand(new Property(SystemPropertyKeys.addALight, false)), null);

            Intent intent = new Intent(AddLightActivity.this, FragmentContainerActivity.class);
            intent.putExtra("EXTRA_FRAGEMNT_CLASS_NAME", LightsFragment.class.getName());
            // Started for a result so that onActivityResult rebuilds the views under
            // REQUEST_LIGHT_LIST.
            startActivityForResult(intent, REQUEST_LIGHT_LIST);
        }
    };

    /**
     * The caller gets RESULT_OK only when the Done item is pressed. Finishing after an add outside
     * setup mode leaves the default cancelled result.
     */
    public static void start(Activity activity, int requestCode) {
        Intent intent = new Intent(activity, AddLightActivity.class);
        activity.startActivityForResult(intent, requestCode);
    }

    public static void start(Fragment fragment, int requestCode) {
        // Uses the fragment's getActivity() as the Context for the intent.
        Intent intent = new Intent(fragment.getActivity(), AddLightActivity.class);
        fragment.startActivityForResult(intent, requestCode);
    }

    /**
     * Rebuilds the screen for a new round: add mode is switched on first, then the message,
     * buttons and Done item are set for the current app state and firmware. It runs on each
     * resume, and on return from the lights list or, in setup mode, from the editor.
     */
    private void setupViews() {
        enableAddLight();
        TextView tv = (TextView) findViewById(R.id.message);
        tv.setText(isSetupMode() ? R.string.message_add_a_light_setup : R.string.message_add_a_light);

        View trouble = findViewById(R.id.trouble);
        trouble.setVisibility(View.VISIBLE);
        trouble.setOnClickListener(troubleClickListener);

        View lightsList = findViewById(R.id.lights_list);
        // The lights list link appears only in setup mode with at least one known zone, the same
        // test that shows the Done item.
        lightsList.setVisibility(isSetupMode() && !Application.getInstance().getClient().getZoneList().isEmpty() ?
                View.VISIBLE : View.GONE);
        lightsList.setOnClickListener(lightsClickListener);

        Button optionButton = (Button) findViewById(R.id.add_light_option_button);
        optionButton.setVisibility(View.VISIBLE);
        optionButton.setOnClickListener(optionClickListener);

        // Without system info the button keeps its layout text and fragmentClassName keeps its
        // previous value.
        DeviceInfo info = Application.getInstance().getClient().getSystemInfo();
        if (info != null) {
            if (info.isNewFirmware()) {
                optionButton.setText(R.string.go_to_shades_setup_label);
                fragmentClassName = ShadesSettingsFragment.class.getName();
            } else {
                optionButton.setText(R.string.update_alert_title);
                fragmentClassName = UpdateFragment.class.getName();
            }
        }

        // update save button view
        invalidateOptionsMenu();
    }

    /**
     * Starts a fresh add round: an addALight that is already on is switched off first, then true
     * is sent, and the local state is reset.
     */
    private void enableAddLight() {
        Log.d("AddLightActivity", "Enabling AddALight");

        Client client = Application.getInstance().getClient();

        Property addALight = client.getSystemProperties().getProperty(SystemPropertyKeys.addALight.getKey());
        if (addALight != null && addALight.asBoolean()) {
            // Already on: turn it off first.
            client.dispatchCommand(new SetSystemPropertiesCommand(new Property(SystemPropertyKeys.addALight, false)), null);
        }

        // Only the command that switches addALight on gets a response callback; the off command
        // before it is sent with none.
        client.dispatchCommand(new SetSystemPropertiesCommand(new Property(SystemPropertyKeys.addALight, true)),
                new ResponseCallback(this, "AddLightActivity"));

        addLightActive = true;
        // Resetting newZoneId drops the zone from the previous round. Its replies no longer open
        // the editor, and its property changes now count as duplicates.
        newZoneId = -1;
        invalidateOptionsMenu();
    }

    private boolean isSetupMode() {
        return Application.getInstance().getAppState() == Application.AppState.Setup;
    }

    /**
     * Null-tolerant check used before reusing alertDialog.
     */
    public boolean isDialogShowing(AlertDialog dialog) {
        if (dialog != null) {
            return dialog.isShowing();
        }
        return false;
    }

    @Override
    protected void onStop() {
        // systemPropertiesReceiver is also removed in onPause; zoneResponseReceiver is removed
        // only here, matching its registration in onStart.
        super.onStop();

        Activity context = AddLightActivity.this;

        LocalBroadcastManager.getInstance(context).unregisterReceiver(systemPropertiesReceiver);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(zoneResponseReceiver);

        // Only sent while no zone has arrived and no button has already switched the mode off.
        if (addLightActive) {
            Log.d("AddLightActivity", "Cancelling AddALight");

            // Assert that we're off, when we stop.
            Command request = new SetSystemPropertiesCommand(new Property(SystemPropertyKeys.addALight, false));
            // Tags the request with the local IP's last octet, the same value LightRow compares a
            // change's app context ID against.
            request.setAppContextId(Application.getInstance().getClient().getLocalIpLastOctet());
            Application.getInstance().getClient().dispatchCommand(request, new ResponseCallback(this, "AddLightActivity"));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQUEST_DEVICE_ADD:
                // Stay here only if we're in setup mode
                if (isSetupMode()) {
                    setupViews();
                } else {
                    // Outside setup mode a single added light ends the screen. No result is set,
                    // so the caller sees RESULT_CANCELED.
                    finish();
                }
                break;
            case REQUEST_LIGHT_LIST:
                // Returning from the list of lights.
                setupViews();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.add_light_activity);
        getIntent().putExtra("EXTRA_FINISH_ON_CLOSE_EVENT", true);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered here and removed in onStop, unlike the other two receivers, which follow
        // onResume and onPause.
        LocalBroadcastManager.getInstance(this).registerReceiver(zoneResponseReceiver, new IntentFilter("ACTION_RESPONSE"));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.add_zone_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // In setup mode back is swallowed, so returning a result goes through the Done item, which
        // appears only once a zone exists.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back is ignored in setup mode.
            if (isSetupMode()) {
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        if (item.getItemId() == R.id.action_done) {
            // Done is the only place this screen sets RESULT_OK.
            setResult(RESULT_OK);
            finish();
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    protected void onPause() {
        super.onPause();
        Activity context = AddLightActivity.this;

        // Drops the receivers registered in onResume, so status updates and property changes are
        // not handled while another screen is in front.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(systemPropertiesReceiver);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(zoneStatusReceiver);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // setup title
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.show();
            actionBar.setTitle(R.string.title_add_a_light);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // setup save menu item if in setup mode
        boolean showSave = isSetupMode() && !Application.getInstance().getClient().getZoneList().isEmpty();
        // The Done item also stays hidden until the client knows at least one zone.
        menu.findItem(R.id.action_done).setVisible(showSave);

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // setupViews runs before the receivers are registered, so add mode is switched on again
        // each time this screen comes back to the front.
        setupViews();

        Activity context = AddLightActivity.this;

        LocalBroadcastManager.getInstance(context)
                .registerReceiver(systemPropertiesReceiver, new IntentFilter("ACTION_SYSTEM_PROPERTIES_CHANGED"));

        LocalBroadcastManager.getInstance(context).registerReceiver(zoneStatusReceiver,
                new IntentFilter("ACTION_STATUS_UPDATE"));
    }

}
