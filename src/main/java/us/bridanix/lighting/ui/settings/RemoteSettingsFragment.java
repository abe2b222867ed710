/*
 * Builds the remote-info settings list. A setup section shows the remote setup state, then either
 * a row that starts remote setup or a hub logout row with a confirmation, chosen by
 * LoginActivity.needsSetup each time the list is built. An other section holds one row that cycles
 * the discovery and connection timeouts. Labels are string resource ids returned as objects. Row
 * clicks act on the MainActivity, LoginActivity and Application singletons and then redraw the
 * list.
 */
package us.bridanix.lighting.ui.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import us.bridanix.lighting.Application;
import us.bridanix.lighting.R;
import us.bridanix.lighting.client.Client;
import us.bridanix.lighting.error.UserSession;
import us.bridanix.lighting.ui.ListFragment;
import us.bridanix.lighting.ui.LoginActivity;
import us.bridanix.lighting.ui.MainActivity;
import us.bridanix.lighting.ui.dialog.DialogHelper;
import us.bridanix.lighting.ui.widgets.rows.HeaderItem;
import us.bridanix.lighting.ui.widgets.rows.HeaderItem.HeaderConfig;
import us.bridanix.lighting.ui.widgets.rows.KeyValueItem;
import us.bridanix.lighting.ui.widgets.rows.KeyValueItem.KeyValueConfig;
import us.bridanix.lighting.ui.widgets.rows.LabelItem;
import us.bridanix.lighting.ui.widgets.rows.LabelItem.LabelConfig;
import us.bridanix.lighting.ui.widgets.rows.RowItem;
import us.bridanix.lighting.ui.widgets.rows.RowLayout;
import us.bridanix.lighting.utils.FragmentUtils;
import us.bridanix.lighting.utils.PreferenceUtils;

public class RemoteSettingsFragment extends ListFragment {

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    protected Object getDefaultTitle() {
        return R.string.ra_settings_row_title_remote_info;
    }

    @Override
    protected View getEmptyView(){
        return View.inflate(getActivity(), R.layout.scene_controllers_empty_view, null);
    }

    @Override
    protected boolean hasDividers() {
        return false;
    }

    /**
     * Maps the stored setup state to a string resource id: zero or less is not started, 1 to 5 is
     * in progress, exactly 6 is completed, and anything above 6 is unknown. For example, 3 gives
     * in progress and 7 gives unknown.
     */
    private Object getRssStateLabel(int rssState){
        int state = R.string.ra_settings_row_rss_unknown;
        if(rssState <= 0x00)
            state = R.string.ra_settings_row_rss_not_started;
        else if(rssState < 0x06)
            state = R.string.ra_settings_row_rss_in_progress;
        else if(rssState == 0x06)
            state = R.string.ra_settings_row_rss_completed;
        return state;
    }

    @Override
    protected List<RowItem> getItems() {
        List<RowItem> rowItems = new ArrayList<>();
        // Loads the saved session before any row is built.
        UserSession.getInstance().restore(getActivity());

        // User Account Row(s)
        rowItems.add(new HeaderItem(new HeaderConfig(){
            @Override
            public Object getLabel() { return R.string.ra_settings_row_title_remote_setup; }
        }));


        // Remote Setup State Row
        rowItems.add(new KeyValueItem(new KeyValueConfig() {
            @Override
            public Object getLabel() {
                return R.string.ra_settings_row_title_setup_state;
            }
            @Override
            public Object getValue() {
                // Read on each redraw, so a change to the stored value shows after
                // notifyDataSetChanged.
                int state = PreferenceUtils.getInt("RSS_", getActivity());
                return getRssStateLabel(state);
            }
            @Override
            public boolean isDividerVisible() {
                return dividerVisible;
            }
            @Override
            public boolean isSelectable() {
                return false;
            }
        }));

        // Try remote setup, or log out of the hub
        if(LoginActivity.needsSetup()) {
            rowItems.add(new KeyValueItem(new KeyValueConfig() {
                @Override
                public Object getLabel() {
                    return R.string.ra_settings_row_title_try_remote_setup;
                }
                @Override
                public Object getValue() {
                    return "";
                }
                @Override
                public boolean isDividerVisible() {
                    return dividerVisible;
                }
                @Override
                public void onRowClick(Context context, RowLayout rowLayout) {
                    // The setup flag is set before either path starts. With hub firmware, the
                    // login activity is started with code 40. Without it, a ClientIntent carrying
                    // "Remote Setup" is passed straight to MainActivity's systemInfoReceiver by
                    // calling onReceive directly rather than by broadcasting it.
                    LoginActivity.setRemoteAcctSetup(true);
                    if(LoginActivity.hasHubFirmware())
                        MainActivity.getInstance().startLoginActivity(40);
                    else {
                        Client.ClientIntent myIntent = new Client.ClientIntent();
                        myIntent.putExtra("Remote Setup", true);
                        MainActivity.getInstance().systemInfoReceiver.onReceive(MainActivity.getInstance(), myIntent);
                    }
                    getAdapter().notifyDataSetChanged();
                }
                @Override
                public boolean isSelectable() {
                    return true;
                }
            }));
        } else {
            rowItems.add(new LabelItem(new LabelConfig() {
                @Override
                public Object getLabel() {
                    return R.string.ra_settings_row_title_logout_hub;
                }
                @Override
                public boolean isDividerVisible() {
                    return dividerVisible;
                }
                @Override
                public void onRowClick(Context context, RowLayout rowLayout) {
                    // Asks for confirmation first. Only the yes button starts the login activity
                    // with code 55; no does nothing beyond closing the dialog.
                    AlertDialog.Builder builder =
                            DialogHelper.createDialog(getString(R.string.ra_settings_logout_confirm_title),
                                    getString(R.string.ra_settings_logout_confirm), getActivity());
                    // Set up the buttons
                    builder.setPositiveButton(R.string.alert_yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            MainActivity.getInstance().startLoginActivity(55);
                            getAdapter().notifyDataSetChanged();
                        }
                    });
                    builder.setNegativeButton(R.string.alert_no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    builder.show();
                }
            }));
        }

        // Other Items
        rowItems.add(new HeaderItem(new HeaderConfig(){
            @Override
            public Object getLabel() { return R.string.settings_header_other; }
        }));

        // Next preset (ms) for each timeout; the last one wraps around to the first
        final HashMap<String,String> durations = new HashMap<>();
        durations.put("3000", "5000");
        durations.put("5000", "10000");
        durations.put("10000", "15000");
        durations.put("15000", "30000");
        durations.put("30000", "3000");

        // Same kind of cycle for the connection timeout, in milliseconds, wrapping from 25000 back
        // to 2500.
        final HashMap<String,String> timeouts = new HashMap<>();
        timeouts.put("2500", "4000");
        timeouts.put("4000", "5000");
        timeouts.put("5000", "10000");
        timeouts.put("10000", "25000");
        timeouts.put("25000", "2500");

        // Discovery Timeout Row
        rowItems.add(new KeyValueItem(new KeyValueConfig() {
            @Override
            public Object getLabel() {
                return R.string.ra_settings_row_title_discovery_time;
            }
            @Override
            public Object getValue() { return Integer.toString(Application.getInstance().discoveryTimeout / 1000) + " secs"; }
            @Override
            public boolean isDividerVisible() {
                return dividerVisible;
            }
            @Override
            public boolean isSelectable() {
                return true;
            }
            @Override
            public void onRowClick(Context context, RowLayout rowLayout) {
                // One tap advances both timeouts: a discovery timeout of 10000 becomes 15000 and
                // the row reads "15 secs", while a connection timeout of 10000 becomes 25000. The
                // current values must be keys of the maps; any other value makes get return null
                // and Integer.parseInt throw NumberFormatException.
                String strTimeout = Integer.toString(Application.getInstance().discoveryTimeout);
                Application.getInstance().discoveryTimeout = Integer.parseInt(durations.get(strTimeout));
                strTimeout = Integer.toString(Application.getInstance().connectTimeout);
                Application.getInstance().connectTimeout = Integer.parseInt(timeouts.get(strTimeout));
                getAdapter().notifyDataSetChanged();
            }
        }));

        FragmentUtils.hideRowDividers(rowItems);
        return rowItems;
    }

}
