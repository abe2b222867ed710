/*
 * Lists the client's zones. Shades and shade groups become ShadeRowItem rows, and every other
 * device type becomes a LightRowItem with a power switch. While the fragment is resumed, a local
 * receiver for ACTION_ZONES_CHANGED reloads the sorted zones and refreshes the menu and rows only
 * when the list's idHash changes; onResume also hands the receiver a ClientIntent at once instead
 * of waiting for a broadcast. The editing flag is shared by the options menu, getItems and every
 * row callback. It switches row taps from opening a detail pager to opening the device editor, and
 * context-menu items edit or delete the pressed row's zone.
 */
package us.bridanix.lighting.ui.lights;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;

import java.util.ArrayList;
import java.util.List;

import junit.framework.Assert;

import us.bridanix.lighting.Application;
import us.bridanix.lighting.R;
import us.bridanix.lighting.client.Client;
import us.bridanix.lighting.client.command.SetZonePropertiesCommand;
import us.bridanix.lighting.client.command.DeleteZoneCommand;
import us.bridanix.lighting.client.Command;
import us.bridanix.lighting.client.ResponseCallback;
import us.bridanix.lighting.client.model.IdentifiedList;
import us.bridanix.lighting.client.model.Property;
import us.bridanix.lighting.client.model.Zone;
import us.bridanix.lighting.ui.DeviceEditActivity;
import us.bridanix.lighting.ui.ListFragment;
import us.bridanix.lighting.ui.MainActivity;
import us.bridanix.lighting.ui.LightDetailsPagerFragment;
import us.bridanix.lighting.ui.edit.EditActivity;
import us.bridanix.lighting.ui.shades.ShadeRow;
import us.bridanix.lighting.ui.shades.ShadeRowItem;
import us.bridanix.lighting.ui.widgets.rows.RowItem;
import us.bridanix.lighting.ui.widgets.rows.RowLayout;
import us.bridanix.lighting.utils.FragmentUtils;

public class LightsFragment extends ListFragment
{
    /**
     * True while the list is in edit mode. Row callbacks read it live, so after a change the
     * adapter must be notified for the rows to re-render.
     */
    private boolean editing = false;
    /**
     * Last sorted list from the client: null until the receiver first runs, and null again
     * whenever the client returns null.
     */
    private IdentifiedList<Zone> zones = null;

    private BroadcastReceiver zonesChangeReceiver = new Client.IntentReceiver()
    {
        @Override
        public void onClientIntent(Context context, Client.ClientIntent intent)
        {
            // A null list counts as 0, so loading a first list whose idHash is non-zero (before 0,
            // after 42) triggers a refresh.
            int before = 0;
            if (zones != null)
            {
                before = zones.idHash();
            }

            zones = Application.getInstance().getClient().getSortedZones();

            int after = 0;
            if (zones != null)
            {
                after = zones.idHash();
            }

            Log.d("Lights", "*bw* LightsFragment - mZonesChangeReceiver: before = " + before + ", after = " + after +
                        ", mZones = " + zones);

            // A change that leaves idHash equal updates the zones field but does not refresh the
            // menu or the rows from here.
            if (before != after)
            {
                getActivity().invalidateOptionsMenu();
                getAdapter().notifyDataSetChanged();
            }
        }
    };

    /*
     * Requests removal of a light
     * @param zone the light to remove
     */
    private void removeLight(Zone zone)
    {
        // Sends a DeleteZoneCommand for the zone's id; errors are handled by the ResponseCallback
        // tagged "Lights".
        Application.getInstance().getClient().dispatchCommand(
            new DeleteZoneCommand(zone.getZoneId()),
            new ResponseCallback(this, "Lights"));


    }

    /**
     * Does nothing if the flag is unchanged. Otherwise the menu is prepared again so Edit and Done
     * swap, and the adapter rebuilds the rows so each row's isEditing and tap handling follow the
     * new mode.
     */
    private void setEditing(boolean editing)
    {
        if (editing != this.editing)
        {
            this.editing = editing;
            getActivity().invalidateOptionsMenu();
            getAdapter().notifyDataSetChanged();
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        super.onPrepareOptionsMenu(menu);

        Application.AppState state = Application.getInstance().getAppState();
        boolean isSetupMode = state == Application.AppState.Setup;

        // Turns edit mode off when there are no zones or in remote mode, for example after the
        // last zone is removed while editing. This clears the field itself, not only the menu.
        editing = editing && !(zones == null || zones.isEmpty() || MainActivity.remoteMode);

        // Edit shows only when not editing, with at least one zone, and not in remote mode. Add
        // hides in setup mode, while editing, or in remote mode. Done shows only while editing.
        // Close shows only in setup mode when not editing.
        menu.findItem(R.id.action_edit).setVisible(!editing && (zones != null && !zones.isEmpty() && !MainActivity.remoteMode));
        menu.findItem(R.id.action_add).setVisible(!isSetupMode && !editing && !MainActivity.remoteMode);
        menu.findItem(R.id.action_done).setVisible(editing);
        menu.findItem(R.id.action_close).setVisible(isSetupMode && !editing);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {

        // create the options menu
        inflater.inflate(R.menu.lights_menu, menu);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // Without setHasOptionsMenu the menu callbacks above are not called.
        // registerForContextMenu turns on long-press menus for the list rows.
        setHasOptionsMenu(true);
        registerForContextMenu(getListView());

        // Brings the field in line with the inherited isEditing(); setEditing acts only if the two
        // differ.
        setEditing(isEditing());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {

            case R.id.action_edit:
            {
                setEditing(true);
                return true;
            }
            case R.id.action_add:
            {
                AddLightActivity.start(this, 0);
                return true;
            }
            case R.id.action_done:
            {
                setEditing(false);
                return true;
            }
            case R.id.action_close:
            {
                // Close is visible only in setup mode, and it ends the whole host activity.
                getActivity().finish();
                return true;
            }
            default:
            {
                return super.onOptionsItemSelected(item);
            }
        }
    }

    @Override
    protected Object getDefaultTitle()
    {
        return !MainActivity.remoteMode ? R.string.tab_lights : R.string.ra_tab_remote_lights;
    }

    @Override
    protected void onReset()
    {
        super.onReset();
        // Only the field is reset; the menu and rows pick up the cleared flag the next time they
        // are prepared or rebuilt.
        editing = false;
    }

    @Override
    protected View getEmptyView()
    {
        return !MainActivity.remoteMode
                ? View.inflate(getActivity(), R.layout.lights_empty_view, null)
                : View.inflate(getActivity(), R.layout.remote_lights_empty_view, null);
    }

    @Override
    protected boolean hasDividers()
    {
        return true;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Context menus come only from the list registered in onViewCreated, so the menu info is
        // adapter info that carries the pressed row view.
        Assert.assertTrue(item.getMenuInfo() instanceof AdapterView.AdapterContextMenuInfo);

        Zone zone = null;

        RowLayout row = (RowLayout)((AdapterView.AdapterContextMenuInfo)item.getMenuInfo()).targetView;

        // Only LightRow and ShadeRow carry a zone; any other row type fails the assertion below.
        if (row instanceof LightRow)
        {
            zone  = ((LightRow) row).getZone();
        }
        else if (row instanceof ShadeRow)
        {
            zone  = ((ShadeRow) row).getZone();
        }
        else
        {
            Assert.assertTrue(false);
        }

        Assert.assertNotNull(zone);

        switch (item.getItemId())
        {
            case R.id.action_edit:
            {
                DeviceEditActivity.startFromFragment(this, zone.getZoneId(), EditActivity.Mode.Edit, 0);
                return true;
            }
            case R.id.action_remove:
            {
                // No local state changes here; the row goes away only when the zones-changed
                // receiver loads a new list.
                removeLight(zone);
                return true;
            }
            default:
            {
                return super.onContextItemSelected(item);
            }
        }
    }

    @Override
    protected List<RowItem> getItems()
    {
        ArrayList<RowItem> items = new ArrayList<>();

        // Relies on zones having been loaded by the receiver in onResume; a null list would throw
        // here.
        for (final Zone zone : zones)
        {
            // Shade rows get no switch handler in this method. Every other device type, including
            // unknown ones, gets a light row whose switch dispatches power commands.
            if (zone.getDeviceType() == Zone.DeviceType.Shade ||
                zone.getDeviceType() == Zone.DeviceType.ShadeGroup)
            {
                items.add(new ShadeRowItem(new ShadeRowItem.ShadeRowData(zone)
                {
                    @Override
                    public void onRowClick(Context context, RowLayout layout)
                    {
                        // In edit mode a tap opens the device editor. Otherwise, outside setup
                        // mode, it pushes a detail pager onto the back stack in the lights tab
                        // container. In setup mode a tap outside editing does nothing.
                        if (editing)
                        {
                            DeviceEditActivity.startFromFragment(LightsFragment.this, getZone().getZoneId(),
                                                                 EditActivity.Mode.Edit, 0);
                        }
                        else if (Application.getInstance().getAppState() != Application.AppState.Setup)
                        {
                            // The pager receives the zone captured when the rows were built, not
                            // one fetched again from the client.
                            LightDetailsPagerFragment detailFragment = LightDetailsPagerFragment.newInstance(zone);
                            FragmentUtils.replaceFragment(LightsFragment.this.getFragmentManager(), detailFragment,
                                                          R.id.lights_tab_content, true);
                        }
                    }

                    @Override
                    public boolean isEditing()
                    {
                        return editing;
                    }

                    @Override
                    public boolean isDividerVisible()
                    {
                        return false;
                    }

                    @Override
                    public boolean isSelectable()
                    {
                        // While editing, disabled zones cannot be selected; outside edit mode
                        // every row can be.
                        return !editing || zone.isEnabled();
                    }
                }));
            }
            else
            {
                items.add(new LightRowItem(new LightRowItem.LightRowData(zone)
                {
                    @Override
                    public void onRowClick(Context context, RowLayout layout)
                    {
                        if (editing)
                        {
                            // getLight() returns the same zone that was captured in the loop.
                            DeviceEditActivity.startFromFragment(LightsFragment.this, getLight().getZoneId(),
                                                                 EditActivity.Mode.Edit, 0);
                        }
                        else if (Application.getInstance().getAppState() != Application.AppState.Setup)
                        {
                            LightDetailsPagerFragment detailFragment = LightDetailsPagerFragment.newInstance(zone);
                            FragmentUtils.replaceFragment(LightsFragment.this.getFragmentManager(), detailFragment,
                                                          R.id.lights_tab_content, true);
                        }
                    }

                    @Override
                    public boolean isEditing()
                    {
                        return editing;
                    }

                    @Override
                    public boolean isDividerVisible()
                    {
                        return false;
                    }

                    @Override
                    public boolean isSelectable()
                    {
                        return !editing || zone.isEnabled();
                    }

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                    {
                        // The switch sends a power-only SetZonePropertiesCommand, tagged with the last octet
                        // of the local IP as its source.
                        Command command = new SetZonePropertiesCommand(getLight().getZoneId(),
                                                           new Property(Zone.POWER_KEY, isChecked));

                        command.setAppContextId(Application.getInstance().getClient().getLocalIpLastOctet());

                        // The handler changes no local state. The switch's shown value comes from
                        // isPowerOn, so it follows whatever the zone reports the next time the row
                        // is bound.
                        Application.getInstance().getClient().dispatchCommand(
                                                        command,
                                                        new ResponseCallback(LightsFragment.this, "Lights"));
                    }
                }));
            }
        }

        return items;
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Pairs with the registration in onResume. Changes that arrive while paused are missed,
        // and the next resume reloads the list directly.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(zonesChangeReceiver);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        // No context menu in remote mode. Otherwise every item is enabled only if the pressed
        // row's zone is enabled, and a row without a zone leaves the items as inflated.
        if (!MainActivity.remoteMode)
        {
            MenuInflater inflater = getActivity().getMenuInflater();
            inflater.inflate(R.menu.lights_context_menu, menu);

            Zone zone = null;

            RowLayout row = (RowLayout)((AdapterView.AdapterContextMenuInfo)menuInfo).targetView;

            if (row instanceof LightRow)
            {
                zone  = ((LightRow) row).getZone();
            }
            else if (row instanceof ShadeRow)
            {
                zone  = ((ShadeRow) row).getZone();
            }

            if (zone != null)
            {
                for (int i = 0; i < menu.size(); ++i)
                {
                    menu.getItem(i).setEnabled(zone.isEnabled());
                }
            }
        }
    }

    @Override
    public void onResume()
    {
        // register for light changes
        IntentFilter intentFilter = new IntentFilter("ACTION_ZONES_CHANGED");
        // Uses the local broadcast manager, so only in-process broadcasts with this action reach
        // the receiver.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(zonesChangeReceiver, intentFilter);
        // This runs before super.onResume, so zones is already set when the inherited resume code
        // runs.
        zonesChangeReceiver.onReceive(getActivity(), new Client.ClientIntent());

        super.onResume();
    }
}
