/*
 * Builds the settings tab's list of rows and chooses once per view between a remote list (account,
 * logout, network, error log) and a local list (time and location, system components, updates).
 * Each row is an anonymous config object whose callbacks supply its label, value, checked or
 * enabled state and tap action, and the adapter calls them when it draws the row. A tap goes
 * through onListItemClick to that row's runRowAction, which mostly swaps a sub-screen into
 * settings_tab_content through FragmentUtils.replaceFragment. A local broadcast receiver,
 * registered only between onResume and onPause, recomputes the shared rowsEnabled flag from the
 * app state and redraws the whole list.
 */
package us.bridanix.lighting.ui.settings;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import us.bridanix.lighting.Application;
import us.bridanix.lighting.R;
import us.bridanix.lighting.client.Client;
import us.bridanix.lighting.client.ResponseCallback;
import us.bridanix.lighting.client.model.DmsLocation;
import us.bridanix.lighting.client.model.Property;
import us.bridanix.lighting.client.model.SystemPropertyKeys;
import us.bridanix.lighting.client.command.SetSystemPropertiesCommand;
import us.bridanix.lighting.error.ErrorManager;
import us.bridanix.lighting.error.UserSession;
import us.bridanix.lighting.ui.ActionBarValueFragment;
import us.bridanix.lighting.ui.MainActivity;
import us.bridanix.lighting.ui.dialog.DialogHelper;
import us.bridanix.lighting.ui.settings.controllers.SceneControllerListFragment;
import us.bridanix.lighting.ui.widgets.rows.HeaderItem;
import us.bridanix.lighting.ui.widgets.rows.HeaderItem.HeaderConfig;
import us.bridanix.lighting.ui.widgets.rows.KeyValueItem;
import us.bridanix.lighting.ui.widgets.rows.KeyValueItem.KeyValueConfig;
import us.bridanix.lighting.ui.widgets.rows.LabelItem;
import us.bridanix.lighting.ui.widgets.rows.LabelItem.LabelConfig;
import us.bridanix.lighting.ui.widgets.rows.RowAdapter;
import us.bridanix.lighting.ui.widgets.rows.RowItem;
import us.bridanix.lighting.ui.widgets.rows.RowLayout;
import us.bridanix.lighting.ui.widgets.rows.SwitchRow;
import us.bridanix.lighting.utils.FragmentUtils;
import us.bridanix.lighting.utils.FormatUtils;
import us.bridanix.lighting.utils.PreferenceUtils;
import us.bridanix.lighting.utils.TimeZoneUtils;

/**
 * Settings tab list. Rows are built once when the view is created, with a remote-mode set and a
 * local set; MainActivity.remoteMode decides which. Each row's runRowAction is called when the
 * row is tapped, not when it is drawn.
 */
public class SettingsListFragment extends ActionBarValueFragment {
    /**
     * Read by the isRowEnabled of every row that overrides it. It starts true, so rows drawn
     * before the first refresh in onResume() appear enabled, and afterward it holds whether the
     * app state is Connected.
     */
    private boolean rowsEnabled = true;

    /**
     * Redraws every row whenever system properties or the app state change; rows are enabled only
     * while connected. Row values are read live from the client each time a row binds, so no data
     * has to be copied into the rows.
     */
    private final BroadcastReceiver settingsChangeReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Any state other than Connected, such as Starting after the go-local row is tapped,
            // turns this flag off and disables the rows that read it.
            rowsEnabled = Application.getInstance().getAppState() == Application.AppState.Connected;
            // Uses the adapter set in onViewCreated(). The intent's action and extras are never
            // read, so both broadcast actions and the direct call from onResume() take the same
            // path.
            getRowAdapter().notifyDataSetChanged();
        }
    };

    /**
     * Appends the logout row to the given list, and only buildRemoteSettingsList calls it. A tap
     * confirms with the signed-in email when one is known and otherwise goes straight to the login
     * activity.
     */
    private void addLogoutRow(ArrayList<RowItem> settingsRows) {
        settingsRows.add(new LabelItem(new LabelConfig() {
            @Override
            public Object getLabel() {
                return R.string.ra_settings_row_title_logout;
            }

            @Override
            public boolean isRowEnabled() {
                return rowsEnabled;
            }

            @Override
            public void runRowAction(Context context, RowLayout rowLayout) {
                String userEmail = UserSession.getInstance().getUserEmail();
                // A null email skips the confirmation, because the message has no address to show.
                if (userEmail != null) {
                    // The email fills the format specifier in the confirm string through
                    // String.format.
                    AlertDialog.Builder adb = DialogHelper.createDialog(getString(R.string.ra_settings_logout_confirm_title), String.format(getString(R.string.ra_settings_logout_confirm), userEmail), getActivity());
                    adb.setPositiveButton(R.string.alert_yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Both branches start the login activity with the same argument and
                            // then redraw the list.
                            MainActivity.getInstance().startLoginActivity(50);
                            getRowAdapter().notifyDataSetChanged();
                        }
                    });
                    // No has an empty listener, so it only closes the dialog and changes nothing.
                    adb.setNegativeButton(R.string.alert_no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    adb.show();

                } else {
                    MainActivity.getInstance().startLoginActivity(50);
                    getRowAdapter().notifyDataSetChanged();
                }
            }

        }));
    }

    /**
     * Builds the local list: time and location, system components, updates, other, then the app
     * version. The optional shades and debug rows are decided here, once, so later changes to
     * their conditions show only when the view is created again.
     */
    private RowAdapter buildLocalSettingsList() {
        ArrayList<RowItem> settingsRows = new ArrayList<>();

        settingsRows.add(new HeaderItem(new HeaderConfig() {
            @Override
            public Object getLabel() {
                return R.string.settings_header_time_and_location;
            }
        }));

        settingsRows.add(new KeyValueItem(new KeyValueConfig() {
            @Override
            public Object getLabel() {
                return R.string.settings_row_title_location;
            }

            @Override
            public void runRowAction(Context context, RowLayout rowLayout) {
                // Opens the location screen only when both fine and coarse location are granted.
                // Otherwise this row explains that permission is missing and does not request it.
                if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    FragmentUtils.replaceFragment(getFragmentManager(), new LocationFragment(), R.id.settings_tab_content, true);
                } else {
                    AlertDialog.Builder adb = DialogHelper.createDialog(
                            R.string.settings_location_permissions_needed_title,
                            R.string.settings_location_permissions_needed_msg,
                            getActivity()
                    );
                    // The OK listener is empty, so pressing it just closes the dialog.
                    adb.setNeutralButton(
                            R.string.alert_ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }
                    );
                    DialogHelper.showDialog(adb, getActivity());
                }
            }

            @Override
            public Object getValue() {
                // Prefers the locationInfo string and falls back to the coordinates in the
                // location object. Example: with no locationInfo and a latitude of 40.5 and a
                // longitude of -74.25, the row shows "40.500000, -74.250000" when the default
                // locale uses a dot.
                String locationInfo = null;
                Property eventControllerLocationInfo = Application.getInstance().getClient().getSystemProperties().getProperty(SystemPropertyKeys.locationInfo.getKey());
                if (eventControllerLocationInfo != null && eventControllerLocationInfo.getValue() instanceof String) {
                    locationInfo = eventControllerLocationInfo.asString();
                }
                // An empty string counts as missing, so an empty locationInfo also triggers the
                // fallback.
                if (TextUtils.isEmpty(locationInfo)) {
                    Property locationProperty = Application.getInstance().getClient().getSystemProperties().getProperty(SystemPropertyKeys.location.getKey());
                    if (locationProperty != null && locationProperty.getValue() instanceof JSONObject) {
                        try {
                            DmsLocation location = new DmsLocation(locationProperty.asJsonObject());
                            locationInfo = String.format("%f, %f", location.getLatitude(), location.getLongitude());

                        } catch (JSONException e) {
                            // On a parse failure the error is logged and the row shows whatever
                            // locationInfo already held, which is null or empty.
                            Log.e("Settings", "Could not get location from event controller", e);
                        }
                    }
                }
                return locationInfo;
            }
        }));

        settingsRows.add(new KeyValueItem(new KeyValueConfig() {
            @Override
            public Object getLabel() {
                return R.string.settings_row_title_time_zone;
            }

            @Override
            public void runRowAction(Context context, RowLayout rowLayout) {
                FragmentUtils.replaceFragment(getFragmentManager(), new TimeZoneFragment(), R.id.settings_tab_content, true);
            }

            @Override
            public Object getValue() {
                // 0 is returned when the property is missing or is not a Number. Otherwise the
                // value is read as an int and mapped by TimeZoneUtils to a string resource id.
                int timeZoneLabelRes = 0;
                Property property = Application.getInstance().getClient().getSystemProperties().getProperty(SystemPropertyKeys.timeZone.getKey());
                if (property != null && property.getValue() instanceof Number) {
                    timeZoneLabelRes = TimeZoneUtils.getTimeZoneLabelRes(property.asInt());
                }
                return timeZoneLabelRes;
            }
        }));

        settingsRows.add(new SwitchRow(new SwitchRow.SwitchRowModel() {
            @Override
            public Object getLabel() {
                return R.string.settings_row_title_dst;
            }

            @Override
            public boolean isChecked() {
                // Unchecked unless the property exists, holds a Boolean, and that Boolean is true.
                Property property = Application.getInstance().getClient().getSystemProperties().getProperty(SystemPropertyKeys.daylightSavingTime.getKey());
                return property != null && property.getValue() instanceof Boolean && property.asBoolean();
            }

            @Override
            public boolean isRowEnabled() {
                return rowsEnabled;
            }

            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Sends only the new DST value and changes no local property, so the switch's
                // shown state comes from isChecked whenever the row is next drawn.
                Property property = new Property(SystemPropertyKeys.daylightSavingTime.getKey(), isChecked);
                Application.getInstance().getClient().dispatchCommand(new SetSystemPropertiesCommand(property), new ResponseCallback(SettingsListFragment.this, "Settings"));
            }
        }));

        settingsRows.add(new HeaderItem(new HeaderConfig() {
            @Override
            public Object getLabel() {
                return R.string.settings_header_system_components;
            }
        }));

        settingsRows.add(new LabelItem(new LabelConfig() {
            @Override
            public Object getLabel() {
                return R.string.settings_row_title_scene_controller;
            }

            @Override
            public void runRowAction(Context context, RowLayout rowLayout) {
                FragmentUtils.replaceFragment(getFragmentManager(), new SceneControllerListFragment(), R.id.settings_tab_content, true);
            }

            @Override
            public boolean isRowEnabled() {
                return rowsEnabled;
            }
        }));

        // Read once while the list is built. The shades row exists only if isNewFirmware() was
        // true at that moment.
        boolean shadesSupported = Application.getInstance().getClient().getSystemInfo().isNewFirmware();
        if (shadesSupported) {
            settingsRows.add(new LabelItem(new LabelConfig() {
                @Override
                public Object getLabel() {
                    return R.string.settings_row_title_shades;
                }

                @Override
                public void runRowAction(Context context, RowLayout rowLayout) {
                    FragmentUtils.replaceFragment(getFragmentManager(), new ShadesSettingsFragment(), R.id.settings_tab_content, true);
                }

                @Override
                public boolean isRowEnabled() {
                    return rowsEnabled;
                }
            }));
        }

        settingsRows.add(new HeaderItem(new HeaderConfig() {
            @Override
            public Object getLabel() {
                return R.string.settings_header_updates;
            }
        }));
        settingsRows.add(new LabelItem(new LabelConfig() {
            @Override
            public Object getLabel() {
                return R.string.settings_row_title_updates;
            }

            @Override
            public void runRowAction(Context context, RowLayout rowLayout) {
                FragmentUtils.replaceFragment(getFragmentManager(), new UpdateFragment(), R.id.settings_tab_content, true);
            }

            @Override
            public boolean isRowEnabled() {
                return rowsEnabled;
            }
        }));

        settingsRows.add(new HeaderItem(new HeaderConfig() {
            @Override
            public Object getLabel() {
                return R.string.settings_header_other;
            }
        }));
        settingsRows.add(new LabelItem(new LabelConfig() {
            @Override
            public Object getLabel() {
                return R.string.ra_settings_row_title_remote_info;
            }

            @Override
            public void runRowAction(Context context, RowLayout rowLayout) {
                FragmentUtils.replaceFragment(getFragmentManager(), new RemoteSettingsFragment(), R.id.settings_tab_content, true);
            }

            @Override
            public boolean isRowEnabled() {
                return rowsEnabled;
            }
        }));

        // Client.discovering is a static flag. When it is set, a debug row is added whose label is
        // a literal string rather than a resource.
        if (Client.discovering) {
            settingsRows.add(new LabelItem(new LabelConfig() {
                @Override
                public Object getLabel() {
                    return "Remote Debug";
                }

                @Override
                public void runRowAction(Context parent, RowLayout view) {
                    FragmentUtils.replaceFragment(getFragmentManager(), new RemoteDebugFragment(), R.id.settings_tab_content, true);
                }

                @Override
                public boolean isRowEnabled() {
                    return rowsEnabled;
                }
            }));
        }

        // The app version row only displays text: its chevron is hidden, and it has no tap action
        // of its own.
        settingsRows.add(new KeyValueItem(new KeyValueConfig() {
            @Override
            public Object getLabel() {
                return R.string.settings_row_title_app_version;
            }

            @Override
            public Object getValue() {
                return FormatUtils.formatVersionLabel(Application.getInstance().getAppVersionName(), Application.getInstance());
            }

            @Override
            public boolean isRowEnabled() {
                return rowsEnabled;
            }

            @Override
            public boolean isChevronVisible() {
                return false;
            }
        }));

        // Applied to the finished list, after every optional row has been added.
        FragmentUtils.hideRowDividers(settingsRows);

        // Header rows take positions too, so list order here is both the display order and the
        // index that onListItemClick passes to getItemAt.
        return new RowAdapter(getActivity(), settingsRows);
    }

    /**
     * Builds the remote list: account info and logout, an optional go-local row, updates, then
     * network, error log, an optional debug row and the app version. Like the local list, its
     * optional rows are fixed when it is built.
     */
    private RowAdapter buildRemoteSettingsList() {
        ArrayList<RowItem> settingsRows = new ArrayList<>();

        settingsRows.add(new HeaderItem(new HeaderConfig() {

            @Override
            public Object getLabel() {
                return R.string.ra_settings_header_account_info;
            }

        }));

        settingsRows.add(new KeyValueItem(new KeyValueConfig() {

            @Override
            public Object getLabel() {
                return R.string.ra_settings_row_title_user_name;
            }

            @Override
            public Object getValue() {
                // Read from UserSession on each draw. This row does not override isRowEnabled,
                // unlike the email row below.
                return UserSession.getInstance().getUserName();
            }

            @Override
            public boolean isChevronVisible() {
                return false;
            }
        }));

        settingsRows.add(new KeyValueItem(new KeyValueConfig() {

            @Override
            public Object getLabel() {
                return R.string.ra_settings_row_title_email_addr;
            }

            @Override
            public Object getValue() {
                return UserSession.getInstance().getUserEmail();
            }

            @Override
            public boolean isChevronVisible() {
                return false;
            }

            @Override
            public boolean isRowEnabled() {
                return rowsEnabled;
            }
        }));

        settingsRows.add(new KeyValueItem(new KeyValueConfig() {

            @Override
            public Object getLabel() {
                return R.string.ra_settings_row_title_setup_state;
            }

            @Override
            public Object getValue() {
                // Maps the saved integer under "RSS_": 0 or below means not started, 1 to 5 means
                // in progress, exactly 6 means completed, and anything above 6 keeps the unknown
                // label. Example: 3 shows in progress and 9 shows unknown.
                Object result = R.string.ra_settings_row_rss_unknown;
                int state = PreferenceUtils.getInt("RSS_", getActivity());
                if (state <= 0) {
                    result = R.string.ra_settings_row_rss_not_started;
                } else if (state < 6) {
                    result = R.string.ra_settings_row_rss_in_progress;
                } else if (state == 6) {
                    result = R.string.ra_settings_row_rss_completed;
                }
                return result;
            }

            @Override
            public boolean isChevronVisible() {
                return false;
            }

            @Override
            public boolean isRowEnabled() {
                return rowsEnabled;
            }

        }));

        // Puts the logout row right after the account rows and before the optional go-local row.
        addLogoutRow(settingsRows);

        // Checked once at build time: the go-local row appears only when getNetworkType returns 0.
        int networkType = ErrorManager.getInstance().getNetworkType(getActivity());
        if (networkType == 0) {
            settingsRows.add(new KeyValueItem(new KeyValueConfig() {

                @Override
                public Object getLabel() {
                    return R.string.ra_settings_row_title_try_go_local;
                }

                @Override
                public Object getValue() {
                    return "";
                }

                @Override
                public boolean isChevronVisible() {
                    // The chevron stays visible because tapping this row performs an action, even
                    // though it shows no value text.
                    return true;
                }

                @Override
                public boolean isRowEnabled() {
                    return rowsEnabled;
                }

                @Override
                public void runRowAction(Context context, RowLayout rowLayout) {
                    // Moves the app to the Starting state instead of opening a screen. Since
                    // Starting is not Connected, the next refresh disables the rows bound to
                    // rowsEnabled.
                    Application.getInstance().transitionTo(Application.AppState.Starting);
                }
            }));
        }

        settingsRows.add(new HeaderItem(new HeaderConfig() {
            @Override
            public Object getLabel() {
                return R.string.settings_header_updates;
            }
        }));
        settingsRows.add(new LabelItem(new LabelConfig() {
            @Override
            public Object getLabel() {
                return R.string.settings_row_title_updates;
            }

            @Override
            public void runRowAction(Context context, RowLayout rowLayout) {
                FragmentUtils.replaceFragment(getFragmentManager(), new UpdateFragment(), R.id.settings_tab_content, true);
            }

            @Override
            public boolean isRowEnabled() {
                return rowsEnabled;
            }
        }));
        settingsRows.add(new HeaderItem(new HeaderConfig() {

            @Override
            public Object getLabel() {
                return R.string.settings_header_other;
            }
        }));
        settingsRows.add(new KeyValueItem(new KeyValueConfig() {
            @Override
            public Object getLabel() {
                return R.string.ra_settings_row_title_network;
            }

            @Override
            public Object getValue() {
                // The network class text comes from MainActivity each time the row is drawn.
                return MainActivity.getNetworkClass(getActivity());
            }

            @Override
            public boolean isChevronVisible() {
                return false;
            }
        }));
        settingsRows.add(new LabelItem(new LabelConfig() {

            @Override
            public Object getLabel() {
                return R.string.ra_settings_row_title_error_log;
            }

            @Override
            public boolean isRowEnabled() {
                return rowsEnabled;
            }

            @Override
            public void runRowAction(Context context, RowLayout rowLayout) {
                // Like the other sub-screens, the error log replaces the content of
                // settings_tab_content.
                FragmentUtils.replaceFragment(getFragmentManager(), new ErrorLogFragment(), R.id.settings_tab_content, true);
            }
        }));

        // The same debug row as in the local list, also gated on Client.discovering when the list
        // is built.
        if (Client.discovering) {
            settingsRows.add(new LabelItem(new LabelConfig() {
                @Override
                public Object getLabel() {
                    return "Remote Debug";
                }

                @Override
                public void runRowAction(Context parent, RowLayout view) {
                    FragmentUtils.replaceFragment(getFragmentManager(), new RemoteDebugFragment(), R.id.settings_tab_content, true);
                }

                @Override
                public boolean isRowEnabled() {
                    return rowsEnabled;
                }
            }));
        }

        settingsRows.add(new KeyValueItem(new KeyValueConfig() {
            @Override
            public Object getLabel() {
                return R.string.settings_row_title_app_version;
            }

            @Override
            public Object getValue() {
                return FormatUtils.formatVersionLabel(Application.getInstance().getAppVersionName(), Application.getInstance());
            }

            @Override
            public boolean isRowEnabled() {
                return rowsEnabled;
            }

            @Override
            public boolean isChevronVisible() {
                return false;
            }
        }));

        // As in the local list, dividers are handled on the complete list before the adapter is
        // made.
        FragmentUtils.hideRowDividers(settingsRows);

        return new RowAdapter(getActivity(), settingsRows);
    }

    /**
     * Pairs with the registration in onResume(). The receiver is registered in onResume() and removed here.
     */
    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(settingsChangeReceiver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated without being attached to the container; the fragment manager adds
        // the returned view.
        return inflater.inflate(R.layout.list_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Rows are built here once per view creation, so a change to remoteMode takes effect only
        // when the view is created again. This also sets the adapter that the receiver and
        // onListItemClick use.
        setListAdapter(MainActivity.remoteMode ? buildRemoteSettingsList() : buildLocalSettingsList());
        // Asks the activity to rebuild its options menu for this screen.
        getActivity().invalidateOptionsMenu();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // Tapping a row calls its runRowAction with the tapped view. The cast assumes every row
        // view is a RowLayout.
        getRowAdapter().getItemAt(position).getConfig().runRowAction(getActivity(), (RowLayout) v);
    }

    @Override
    protected Object getDefaultTitle() {
        // Same choice as SettingsTabFragment's title: the local tab title unless remoteMode is
        // set.
        return !MainActivity.remoteMode
                ? R.string.tab_settings
                : R.string.ra_tab_remote_settings;
    }

    @Override
    public ListAdapter getListAdapter() {
        // Routes the standard getter through getRowAdapter, so both return the same adapter.
        return getRowAdapter();
    }

    public RowAdapter getRowAdapter() {
        // Casts whatever adapter is set. This fragment only ever sets a RowAdapter, in
        // onViewCreated(), and the getter returns null before then.
        return (RowAdapter) super.getListAdapter();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Listens for property and app-state changes, the two events that can change row values or
        // rowsEnabled.
        IntentFilter intentFilter = new IntentFilter("ACTION_SYSTEM_PROPERTIES_CHANGED");
        intentFilter.addAction("ACTION_APP_STATE_CHANGED");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(settingsChangeReceiver, intentFilter);
        // Called directly because the app state may have changed while the receiver was
        // unregistered. On the first resume it also replaces the initial true of rowsEnabled with
        // the real state.
        settingsChangeReceiver.onReceive(getActivity(), new Client.ClientIntent()); // refresh once right away

    }
}
