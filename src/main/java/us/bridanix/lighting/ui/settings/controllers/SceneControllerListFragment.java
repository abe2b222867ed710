/*
 * Lists the client's scene controllers, one row each, and opens the edit activity when a row is
 * tapped. The options menu adds a controller, and a long press gives edit and remove. The list is
 * reloaded by a local receiver for ACTION_SCENE_CONTROLLERS_CHANGED while the fragment is resumed.
 * The receiver is also run once directly on resume, so the list is loaded before any broadcast
 * arrives. Adding needs at least one scene. With none, the user is offered to create a scene first
 * under request code 200, and a successful result goes on to AddSceneControllerActivity.
 */
package us.bridanix.lighting.ui.settings.controllers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;
import java.util.List;

import junit.framework.Assert;

import us.bridanix.lighting.Application;
import us.bridanix.lighting.R;
import us.bridanix.lighting.client.Client;
import us.bridanix.lighting.client.ResponseCallback;
import us.bridanix.lighting.client.command.RemoveSceneControllerCommand;
import us.bridanix.lighting.client.model.SceneController;
import us.bridanix.lighting.ui.ListFragment;
import us.bridanix.lighting.ui.edit.EditActivity;
import us.bridanix.lighting.ui.scenes.SceneEditActivity;
import us.bridanix.lighting.ui.widgets.rows.LabelItem;
import us.bridanix.lighting.ui.widgets.rows.RowItem;
import us.bridanix.lighting.ui.widgets.rows.RowLayout;

public class SceneControllerListFragment extends ListFragment {
    /**
     * This stays null until the first onResume. getItems and onContextItemSelected expect it to
     * be filled.
     */
    private List<SceneController> controllers = null;
    private final BroadcastReceiver receiver = new Client.IntentReceiver() {
        @Override
        public void onClientIntent(Context context, Client.ClientIntent clientIntent) {
            // The sorted list replaces the old one, the options menu is rebuilt, and the adapter
            // refresh makes getItems build rows from the new list.
            controllers = Application.getInstance().getClient().getSortedSceneControllers();
            getActivity().invalidateOptionsMenu();
            getAdapter().notifyDataSetChanged();
        }
    };

    @Override
    protected Object getDefaultTitle() {
        return R.string.settings_row_title_scene_controller;
    }

    @Override
    protected View getEmptyView() {
        return View.inflate(getActivity(), R.layout.scene_controllers_empty_view, null);
    }

    @Override
    public void onResume() {
        // The receiver is registered here and unregistered in onPause, so it gets updates only
        // while the fragment is resumed.
        android.support.v4.content.LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, new IntentFilter("ACTION_SCENE_CONTROLLERS_CHANGED"));
        // The receiver is run directly with an empty ClientIntent so controllers is loaded now,
        // before super.onResume, without waiting for a broadcast.
        receiver.onReceive(getActivity(), new Client.ClientIntent());
        super.onResume();
    }

    @Override
    protected List<RowItem> getItems() {
        List<RowItem> rowModels = new ArrayList<>();

        for (final SceneController controller : controllers) {
            rowModels.add(new LabelItem(new LabelItem.LabelConfig() {
                @Override
                public boolean isDividerVisible() {
                    return false;
                }

                @Override
                public Object getLabel() {
                    return controller.getName();
                }

                @Override
                public void onRowClick(Context context, RowLayout rl) {
                    super.onRowClick(context, rl);
                    openEditor(controller);
                }
            }));
        }

        return rowModels;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setHasOptionsMenu(true);
        // The list view gets the long-press context menu whose choices are handled in
        // onContextItemSelected.
        registerForContextMenu(getListView());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.scene_controllers_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.action_add:
                addController();
                return true;

            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        getActivity().getMenuInflater().inflate(R.menu.scene_controllers_context_menu, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Fails with an assertion error if the menu did not come from the adapter view, since the
        // position below needs AdapterContextMenuInfo.
        Assert.assertTrue(item.getMenuInfo() instanceof AdapterView.AdapterContextMenuInfo);
        AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // The clicked position is used as an index into controllers. This holds because getItems
        // adds exactly one row per controller, in list order, with no headers.
        SceneController controller = controllers.get(menuInfo.position);

        boolean res;
        switch (item.getItemId()) {
            case R.id.action_edit:
                openEditor(controller);
                res = true;
                break;
            case R.id.action_remove:
                removeController(controller);
                res = true;
                break;
            default:
                res = super.onContextItemSelected(item);
        }

        return res;
    }

    @Override
    protected boolean hasDividers() {
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        android.support.v4.content.LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
    }

    private void openEditor(SceneController controller) {
        // Opens the existing controller in Edit mode with request code 0. onActivityResult takes
        // no action for that code.
        SceneControllerEditActivity.start(this, controller.getControllerId(), EditActivity.Mode.Edit, 0);
    }

    private void removeController(SceneController controller) {
        // The list is not changed here. It changes only when the receiver reloads it.
        Application.getInstance().getClient().dispatchCommand(
                new RemoveSceneControllerCommand(controller.getControllerId()),
                new ResponseCallback(this, "SceneControllers"));
    }

    private void addController() {
        // A controller needs scenes to fire, so with an empty scene list the user is asked whether
        // to create a scene first.
        if (Application.getInstance().getClient().getSceneList().isEmpty()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.add_a_scene_controller_no_scenes);
            builder.setNegativeButton(R.string.alert_no, null);
            builder.setPositiveButton(R.string.alert_yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Opens the scene editor in Add mode with -1 as the id. Request code 200 is
                    // matched in onActivityResult, which then continues adding the controller.
                    SceneEditActivity.start(SceneControllerListFragment.this, -1, EditActivity.Mode.Add, 200);
                }
            });
            builder.show();
        } else {
            AddSceneControllerActivity.start(this, 0);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 200:
                // Only a successful scene creation goes on to adding a controller. A cancelled
                // result ends the flow, and other request codes are left to the base class.
                if (resultCode == Activity.RESULT_OK) {
                    AddSceneControllerActivity.start(this, 0);
                }
                break;
        }
    }
}
