/*
 * Runs add-a-scene-controller mode on the connected system. onCreate switches the mode on and
 * registers three local receivers. One learns the new controller's id from a SceneControllerAdded
 * status update. One opens SceneControllerEditActivity in Add mode when property reports for that
 * id arrive. One closes the screen if the mode is switched off elsewhere while still waiting.
 * awaitingAdd and sceneControllerId are the shared state. releaseResources unregisters the
 * receivers and switches the mode off only when no controller was added. Any result from the edit
 * screen, request code 100, finishes this activity.
 */
package us.bridanix.lighting.ui.settings.controllers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import org.json.JSONException;

import us.bridanix.lighting.Application;
import us.bridanix.lighting.R;
import us.bridanix.lighting.client.Client;
import us.bridanix.lighting.client.Command;
import us.bridanix.lighting.client.Response;
import us.bridanix.lighting.client.ResponseCallback;
import us.bridanix.lighting.client.command.SetSystemPropertiesCommand;
import us.bridanix.lighting.client.model.Property;
import us.bridanix.lighting.client.model.SystemPropertyKeys;
import us.bridanix.lighting.ui.BaseActivity;
import us.bridanix.lighting.ui.edit.EditActivity;

public class AddSceneControllerActivity extends BaseActivity {
    /**
     * Stays true from creation until a SceneControllerAdded update supplies an id. It decides
     * whether an outside cancel closes the screen and whether releaseResources switches the mode
     * off.
     */
    private boolean awaitingAdd = true;
    /**
     * -1 means no controller has been added yet. Property reports are matched against this value,
     * so reports for other controllers are ignored.
     */
    private int sceneControllerId = -1;

    private final BroadcastReceiver cancelReceiver = new Client.IntentReceiver() {
        @Override
        public void onClientIntent(Context context, Client.ClientIntent intent) {
            if (awaitingAdd) {
                Client client = Application.getInstance().getClient();
                Property addMode = client.getSystemProperties().getProperty(SystemPropertyKeys.addASceneController.getKey());
                // Only an explicit false closes the screen. A missing property keeps it open.
                if (addMode != null && !addMode.asBoolean()) {
                    Log.i("AddSceneController", "AddSceneController cancelled from other source, closing...");
                    finish();
                }
            }
        }
    };

    private final BroadcastReceiver responseReceiver = new ResponseCallback(this, "AddSceneController", false) {
        @Override
        public void onSuccess(Command command, Response response) {
            super.onSuccess(command, response);
            if ("ReportSceneControllerProperties".equals(response.getService())) {
                try {
                    // getInt throws JSONException when SCID is absent. The exception is caught
                    // below and logged, and nothing opens.
                    if (sceneControllerId == response.getInt("SCID")) {
                        Log.d("AddSceneController", "Got properties for new scene controller: " + sceneControllerId);
                        // 100 is the request code that onActivityResult matches to finish this
                        // screen once editing ends.
                        SceneControllerEditActivity.start(AddSceneControllerActivity.this, sceneControllerId, EditActivity.Mode.Add, 100);
                    }
                } catch (JSONException ex) {
                    Log.e("AddSceneController", "Could not get SCID from response: " + response, ex);
                }
            }
        }
    };

    private final BroadcastReceiver addedReceiver = new Client.IntentReceiver() {
        @Override
        public void onClientIntent(Context context, Client.ClientIntent intent) {
            Response response = intent.getStatusUpdate();
            if ("SceneControllerAdded".equals(response.getService())) {
                try {
                    // If getInt throws, the assignment is skipped, so awaitingAdd stays true and
                    // the id stays -1.
                    sceneControllerId = response.getInt("SCID");
                    // Clearing this stops the cancel receiver from closing the screen and keeps
                    // releaseResources from switching add mode off.
                    awaitingAdd = false;
                    Log.d("AddSceneController", "Scene controller added: " + sceneControllerId);
                } catch (JSONException ex) {
                    Log.e("AddSceneController", "Could not get SCID from response: " + response, ex);
                }
            }
        }
    };

    public static void start(Fragment fragment, int requestCode) {
        // Started for a result, so the caller gets RESULT_OK when Done is tapped.
        fragment.startActivityForResult(new Intent(fragment.getActivity(), AddSceneControllerActivity.class), requestCode);
    }

    private void resetState() {
        enable();
        invalidateOptionsMenu();
    }

    private void enable() {
        Log.d("AddSceneController", "Enabling AddSceneController");
        // Switches the mode on at the system. The local state below is reset right after sending,
        // not when the reply arrives.
        Application.getInstance().getClient().dispatchCommand(new SetSystemPropertiesCommand(new Property(SystemPropertyKeys.addASceneController, true)),
                new ResponseCallback(this, "AddSceneController"));
        awaitingAdd = true;
        // Dropping the id means property reports for any earlier controller no longer open the
        // edit screen.
        sceneControllerId = -1;
        invalidateOptionsMenu();
    }

    @Override
    protected void releaseResources() {
        super.releaseResources();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(cancelReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(addedReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(responseReceiver);

        // Once a controller has been added, the mode is left alone. Otherwise the system is told
        // to leave add mode.
        if (awaitingAdd) {
            Log.d("AddSceneController", "Cancelling AddSceneController");
            Command command = new SetSystemPropertiesCommand(new Property(SystemPropertyKeys.addASceneController, false));
            command.setAppContextId(Application.getInstance().getClient().getLocalIpLastOctet());
            Application.getInstance().getClient().dispatchCommand(command,
                    new ResponseCallback(this, "AddSceneController"));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // Both OK and cancelled results from the edit screen close this one.
            case 100:
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_scene_controller_activity);
        getIntent().putExtra("EXTRA_FINISH_ON_CLOSE_EVENT", true);

        // Each creation sends a fresh enable request and resets the waiting state.
        resetState();

        // The action strings choose which client broadcasts each receiver hears. These
        // registrations are matched by the unregister calls in releaseResources.
        LocalBroadcastManager.getInstance(this).registerReceiver(cancelReceiver, new IntentFilter("ACTION_SYSTEM_PROPERTIES_CHANGED"));
        LocalBroadcastManager.getInstance(this).registerReceiver(addedReceiver, new IntentFilter("ACTION_STATUS_UPDATE"));
        LocalBroadcastManager.getInstance(this).registerReceiver(responseReceiver, new IntentFilter("ACTION_RESPONSE"));
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // BaseActivity makes the toolbar the action bar here, so the title is set after it
        super.onPostCreate(savedInstanceState);
        android.support.v7.app.ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.show();
            ab.setTitle(R.string.add_a_scene_controller_title);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.add_scene_controller_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret;
        switch (item.getItemId()) {
            case R.id.action_done:
                // Done returns RESULT_OK without sending anything. If the screen is still waiting,
                // releaseResources switches the mode off.
                setResult(RESULT_OK);
                finish();
                ret = true;
                break;

            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }

        return ret;
    }
}
