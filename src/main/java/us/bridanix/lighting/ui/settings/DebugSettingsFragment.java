/*
 * Builds a debug settings screen as a list of rows. Each row is an anonymous KeyValueConfig or
 * LabelConfig whose getters are read when the adapter redraws, and whose click handlers change
 * shared state and then call notifyDataSetChanged so the new value shows. Most rows act on state
 * held outside the fragment: Client.accessToken and Client.refreshToken, the UserSession
 * singleton, HubController, MainActivity and ErrorManager. Token and user ID edits stay in memory
 * until the save row writes them out. Two static fields keep the hub toggle and the forced app
 * state across fragment instances. The menu's clear item is relabeled as a refresh that only
 * redraws the list.
 */
package us.bridanix.lighting.ui.settings;

import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import us.bridanix.lighting.Application;
import us.bridanix.lighting.R;
import us.bridanix.lighting.client.Client;
import us.bridanix.lighting.client.HubController;
import us.bridanix.lighting.error.ErrorManager;
import us.bridanix.lighting.error.UserSession;
import us.bridanix.lighting.ui.ListFragment;
import us.bridanix.lighting.ui.LoginActivity;
import us.bridanix.lighting.ui.MainActivity;
import us.bridanix.lighting.ui.dialog.DialogHelper;
import us.bridanix.lighting.ui.widgets.rows.KeyValueItem;
import us.bridanix.lighting.ui.widgets.rows.KeyValueItem.KeyValueConfig;
import us.bridanix.lighting.ui.widgets.rows.LabelItem;
import us.bridanix.lighting.ui.widgets.rows.LabelItem.LabelConfig;
import us.bridanix.lighting.ui.widgets.rows.RowItem;
import us.bridanix.lighting.ui.widgets.rows.RowLayout;
import us.bridanix.lighting.utils.FragmentUtils;
import us.bridanix.lighting.utils.PreferenceUtils;

public class DebugSettingsFragment extends ListFragment {

    /**
     * Last value chosen on the hub toggle row. It is private and written only by that row, so it
     * records the last toggle rather than a state queried from HubController, and it starts true
     * in each process.
     */
    private static boolean samiConnected = true;
    /**
     * Next state the forced-state row will apply, where null means none. Being static, it keeps
     * its place in the cycle when the fragment is recreated.
     */
    private static Application.AppState forcedState = null;


    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The menu comes from error_log_menu, inflated in onCreateOptionsMenu. This reuses its
        // clear item, so findItem relies on that item being in that resource.
        super.onPrepareOptionsMenu(menu);
        MenuItem menuItem = menu.findItem(R.id.action_clear);
        menuItem.setTitle("Refresh");
        menuItem.setVisible(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.error_log_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        if (item.getItemId() == R.id.action_clear) {
            // Only redraws, so each row's getValue is read again and, for example, the
            // Authorization row picks up changed preferences. No state is changed.
            getAdapter().notifyDataSetChanged();
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Without this call the options menu callbacks above are not invoked.
        setHasOptionsMenu(true);
    }

    @Override
    protected Object getDefaultTitle() {
        return "Remote Debug";
    }

    @Override
    protected View getEmptyView(){
        return View.inflate(getActivity(), R.layout.list_fragment, null);
    }

    @Override
    protected boolean hasDividers() {
        return false;
    }

    /**
     * Adds a label row whose click starts the login activity through MainActivity with code 60.
     * This handler changes no tokens or session data before doing so.
     */
    private void addLoginWithoutLogoutRow(ArrayList<RowItem> rowItems){
        rowItems.add(new LabelItem(new LabelConfig() {
            @Override
            public Object getLabel() {
                return "Login w/o Logout...";
            }
            @Override
            public boolean isDividerVisible() {
                return dividerVisible;
            }
            @Override
            public void onRowClick(Context context, RowLayout rowLayout) {
                MainActivity.getInstance().startLoginActivity(60);
                getAdapter().notifyDataSetChanged();
            }
        }));
    }

    /**
     * Returns "Not Set" when either the given access token or the stored refresh token is null,
     * and "Expired" when checkTokenStatus returns -1 or 0. Otherwise it returns "Good" with the
     * result divided by 86400, read as seconds shown as days to one decimal place; for example,
     * 129600 gives "Good (1.5 days)".
     */
    private String describeAuthorization(String accessToken) {
        String access = "Expired";
        String refresh = PreferenceUtils.getString("refreshToken", getActivity());
        if(accessToken == null || refresh == null)
            access = "Not Set";
        else {
            int accessDuration = LoginActivity.checkTokenStatus(refresh, accessToken);
            if (accessDuration != -1 && accessDuration != 0)
                access = "Good (" + String.format("%.1f", accessDuration/60f/60f/24f) + " days)";
        }
        return access;
    }

    @Override
    protected List<RowItem> getItems() {
        ArrayList<RowItem> rowItems = new ArrayList<>();

        // Access Token
        rowItems.add(new KeyValueItem(new KeyValueConfig() {
            @Override
            public Object getLabel() { return "User Token"; }
            @Override
            public Object getValue() { return (Client.accessToken == null) ? "null" : Client.accessToken; }
            @Override
            public boolean isSelectable() { return true; }
            @Override
            public boolean isDividerVisible() { return dividerVisible; }
            @Override
            public void onRowClick(Context context, RowLayout rowLayout) {
                // Each tap advances a cycle: null loads the stored access token, the marker
                // "U-trashed" becomes null, and any other value becomes "U-trashed". If the stored
                // value is null the field stays null. Changes are only in memory until the save
                // row is tapped.
                if(Client.accessToken == null)
                    Client.accessToken = PreferenceUtils.getString("accessToken", getActivity());
                else if(Client.accessToken.equals("U-trashed"))
                    Client.accessToken = null;
                else
                    Client.accessToken = "U-trashed";
                getAdapter().notifyDataSetChanged();
            }
        }));

        // Refresh Token
        rowItems.add(new KeyValueItem(new KeyValueConfig() {
            @Override
            public Object getLabel() { return "Refresh Token"; }
            @Override
            public Object getValue() { return (Client.refreshToken == null) ? "null" : Client.refreshToken; }
            @Override
            public boolean isSelectable() {
                return true;
            }
            @Override
            public boolean isDividerVisible() {
                return dividerVisible;
            }
            @Override
            public void onRowClick(Context context, RowLayout rowLayout) {
                // Same cycle as the access token row, using the stored refresh token and the
                // marker "R-trashed".
                if(Client.refreshToken == null)
                    Client.refreshToken = PreferenceUtils.getString("refreshToken", getActivity());
                else if(Client.refreshToken.equals("R-trashed"))
                    Client.refreshToken = null;
                else
                    Client.refreshToken = "R-trashed";
                getAdapter().notifyDataSetChanged();
            }
        }));

        // User ID
        rowItems.add(new KeyValueItem(new KeyValueConfig() {
            @Override
            public Object getLabel() {
                return "User ID";
            }
            @Override
            public Object getValue() {
                return (UserSession.getInstance().getUserId() == null) ? "null" : UserSession.getInstance().getUserId();
            }
            @Override
            public boolean isSelectable() {
                return true;
            }
            @Override
            public boolean isDividerVisible() {
                return dividerVisible;
            }
            @Override
            public void onRowClick(Context context, RowLayout rowLayout) {
                // Cycles the user ID through null, the stored value and "I-trashed". The result
                // goes to UserSession only and is not persisted until the save row is tapped.
                String userID = UserSession.getInstance().getUserId();
                if(userID == null)
                    userID = PreferenceUtils.getString("userID", getActivity());
                else if(userID.equals("I-trashed"))
                    userID = null;
                else
                    userID = "I-trashed";
                UserSession.getInstance().setUserId(userID);
                getAdapter().notifyDataSetChanged();
            }
        }));

        // Save tokens and user data
        rowItems.add(new KeyValueItem(new KeyValueConfig() {
            @Override
            public Object getLabel() {
                return "Save Token / User Data";
            }
            @Override
            public Object getValue() {
                return "OK";
            }
            @Override
            public boolean isSelectable() {
                return true;
            }
            @Override
            public boolean isDividerVisible() {
                return dividerVisible;
            }
            @Override
            public void onRowClick(Context context, RowLayout rowLayout) {
                // Persists whatever the token and user ID rows left in memory, including null or a
                // marker value.
                PreferenceUtils.storeTokens(getActivity());
                UserSession.getInstance().save(getActivity());
                DialogHelper.showToast("Saved to Preferences");
            }
        }));

        // Revoke Token
        rowItems.add(new KeyValueItem(new KeyValueConfig() {
            @Override
            public Object getLabel() {
                return "Revoke Token";
            }
            @Override
            public Object getValue() {
                return "OK";
            }
            @Override
            public boolean isSelectable() {
                return true;
            }
            @Override
            public boolean isDividerVisible() {
                return dividerVisible;
            }
            @Override
            public void onRowClick(Context context, RowLayout rowLayout) {
                // Only shows a toast; no token is changed.
                DialogHelper.showToast("Coming Soon - Token Revoked");
            }
        }));

        addLoginWithoutLogoutRow(rowItems);

        // SimulateServerError
        rowItems.add(new KeyValueItem(new KeyValueConfig() {
            @Override
            public Object getLabel() {
                return "Force Rate Limit Error";
            }
            @Override
            public Object getValue() {
                return "OK";
            }
            @Override
            public boolean isSelectable() {
                return true;
            }
            @Override
            public boolean isDividerVisible() {
                return dividerVisible;
            }
            @Override
            public void onRowClick(Context context, RowLayout rowLayout) {
                // Calls fetchUserProfile with the in-memory access token over and over until it
                // returns null, then reports how many milliseconds that took. The loop has no
                // other exit and runs on the thread that delivered the click.
                long now = (new Date()).getTime();
                while(LoginActivity.fetchUserProfile(Client.accessToken) != null){ }
                DialogHelper.showToast("Rate Limit Reached in " + ((new Date()).getTime() - now) + " msec");
            }
        }));

        // Force Error
        rowItems.add(new KeyValueItem(new KeyValueConfig() {
            @Override
            public Object getLabel() {
                return "Force an Exception Error Screen";
            }
            @Override
            public Object getValue() {
                return "OK";
            }
            @Override
            public boolean isSelectable() {
                return true;
            }
            @Override
            public boolean isDividerVisible() {
                return dividerVisible;
            }
            @Override
            public void onRowClick(Context context, RowLayout rowLayout) {
                // Opens the error activity through ErrorManager with code 9000 and fixed text,
                // without any real failure having occurred.
                ErrorManager.getInstance().showErrorActivity(9000, "Forced Error", "A forced debug error has occurred", false, getActivity());
            }
        }));


        // Toggle SAMI connection
        rowItems.add(new KeyValueItem(new KeyValueConfig() {
            @Override
            public Object getLabel() {
                return "Change SAMI State";
            }
            @Override
            public Object getValue() {
                return DebugSettingsFragment.samiConnected ? "Connected" : "Disconnected";
            }
            @Override
            public boolean isSelectable() {
                return true;
            }
            @Override
            public boolean isDividerVisible() {
                return dividerVisible;
            }
            @Override
            public void onRowClick(Context context, RowLayout rowLayout) {
                // Flips the flag and calls HubController to match: disconnect when the flag was
                // true, loadUserDevices otherwise. The row's value comes from the flag, not from
                // the hub.
                if(samiConnected) {
                    samiConnected = false;
                    HubController.getInstance().disconnect();
                } else {
                    samiConnected = true;
                    HubController.getInstance().loadUserDevices();
                }
                getAdapter().notifyDataSetChanged();
            }
        }));

        // User account created on
        rowItems.add(new KeyValueItem(new KeyValueConfig() {
            @Override
            public Object getLabel() {
                return "Created On";
            }
            @Override
            public Object getValue() {
                // A createdOn of zero formats as the epoch date in the device time zone, using a
                // month/day/year pattern.
                long createdOn  = UserSession.getInstance().getCreatedOn();
                return new SimpleDateFormat("MM/dd/yyyy").format(new java.util.Date(createdOn));
            }
            @Override
            public boolean isSelectable() {
                return false;
            }
            @Override
            public boolean isDividerVisible() {
                return dividerVisible;
            }
        }));

        // Access Token Duration
        rowItems.add(new KeyValueItem(new KeyValueConfig() {
            @Override
            public Object getLabel() {
                return "Authorization";
            }
            @Override
            public Object getValue() {
                // Reads the access token from preferences rather than Client.accessToken, so the
                // in-memory edits made by the token rows do not show here.
                String accessToken = PreferenceUtils.getString("accessToken", getActivity());
                return describeAuthorization(accessToken);
            }
            @Override
            public boolean isSelectable() {
                return false;
            }
            @Override
            public boolean isDividerVisible() {
                return dividerVisible;
            }
        }));

        // Force Application State
        rowItems.add(new KeyValueItem(new KeyValueConfig() {
            @Override
            public Object getLabel() {
                return "Force State Change To";
            }
            @Override
            public Object getValue() {
                return (forcedState == null) ? "null" : forcedState.name();
            }
            @Override
            public boolean isSelectable() {
                return true;
            }
            @Override
            public boolean isDividerVisible() {
                return dividerVisible;
            }
            @Override
            public void onRowClick(Context context, RowLayout rowLayout) {
                // Applies the current value before advancing, so the state displayed before a tap
                // is the one sent to MainActivity, and null is passed on as is.
                MainActivity.getInstance().setForcedState(forcedState);
                // Cycle: null goes to Disconnected, each other state moves to the next ordinal,
                // and the last ordinal wraps to null. With four states, ordinal 3 gives 4, which
                // is not below values().length, so the field becomes null.
                if(forcedState == null){
                    forcedState = Application.AppState.Disconnected;
                } else {
                    int ordinal = forcedState.ordinal()+1;
                    if(ordinal >= Application.AppState.values().length)
                        forcedState = null;
                    else
                        forcedState = Application.AppState.fromOrdinal(ordinal);
                }
                getAdapter().notifyDataSetChanged();
            }
        }));

        // Runs once all rows are in the list; each row's isDividerVisible returns the
        // dividerVisible field of its config.
        FragmentUtils.hideRowDividers(rowItems);
        return rowItems;
    }

}
