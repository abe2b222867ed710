/*
 * Builds a debug settings list of rows that show and alter login, setup and hub state so those
 * flows can be driven by hand. getItems assembles headers and key/value rows. Each row reads its
 * value live from shared statics (LoginActivity, Client, UserSession, Application,
 * SystemPropertyUtils) or from this fragment's fields. Tapping a row mutates that state and calls
 * notifyDataSetChanged so every row re-reads its value. Many rows cycle through a fixed sequence
 * of values on repeated taps. The Refresh menu item only re-binds rows; it never rebuilds the item
 * list.
 */
package us.bridanix.lighting.ui.settings;

import cloud.artik.model.UserEnvelope;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import us.bridanix.lighting.Application;
import us.bridanix.lighting.R;
import us.bridanix.lighting.client.Client;
import us.bridanix.lighting.client.Command;
import us.bridanix.lighting.client.ResponseCallback;
import us.bridanix.lighting.client.model.PropertyList;
import us.bridanix.lighting.client.model.Property;
import us.bridanix.lighting.client.model.SystemPropertyKeys;
import us.bridanix.lighting.error.UserSession;
import us.bridanix.lighting.ui.ListFragment;
import us.bridanix.lighting.ui.LoginActivity;
import us.bridanix.lighting.ui.MainActivity;
import us.bridanix.lighting.ui.dialog.DialogHelper;
import us.bridanix.lighting.ui.widgets.rows.HeaderItem;
import us.bridanix.lighting.ui.widgets.rows.KeyValueItem;
import us.bridanix.lighting.ui.widgets.rows.RowItem;
import us.bridanix.lighting.ui.widgets.rows.RowLayout;
import us.bridanix.lighting.utils.FragmentUtils;
import us.bridanix.lighting.utils.PreferenceUtils;
import us.bridanix.lighting.utils.SystemPropertyUtils;

/**
 * List fragment whose rows are built once in getItems; later taps change state and re-bind rather
 * than re-creating rows.
 */
public class RemoteDebugFragment extends ListFragment {

    /**
     * Both defaults are read once, when the class is initialised, and kept for the life of the
     * process. The App MAC row compares against appMacDefault to know when it is back at its
     * starting value.
     */
    private static final String appMacDefault = LoginActivity.getAppMacAddress();
    private static final String hubMacDefault = LoginActivity.getHubMacAddress();

    /**
     * Static, so the chosen state survives the fragment being recreated. It is shared by every
     * instance, starts as null and is advanced only by the Force State row.
     */
    private static Application.AppState forcedState = null;
    /**
     * Initial copy of the hub's mobile-app-data property, read when the fragment is constructed.
     * The Hub RSS row then keeps it in step with what it pushes.
     */
    private String hubRssValue = SystemPropertyUtils.getMobileAppData();
    /**
     * Always begins with the "RSS_" prefix, which the App RSS row depends on when it calls
     * substring(4).
     */
    private String appRssValue = createDefaultRssValue();

    /**
     * Builds the prefix plus the stored integer; for example, a stored 3 gives "RSS_3" and a
     * stored -1 gives "RSS_-1".
     */
    private String createDefaultRssValue() {
        return "RSS_" + Integer.toString(LoginActivity.getAppRss());
    }

    /**
     * Returns "Not Set" when either the stored app access token or the given token is null.
     * Otherwise it asks LoginActivity for the token status and reads the result as seconds. The
     * app Authorization row passes that same stored token as user, while the hub row passes the
     * hub user token.
     */
    private String describeAuthorization(String user) {
        String desc;
        String stored = PreferenceUtils.getString("accessToken", getActivity());
        if (stored == null || user == null) {
            desc = "Not Set";
        } else {
            int response = LoginActivity.checkTokenStatus(stored, user);
            // -1 and 0 both read as expired. Any other value is converted from seconds to days
            // with one decimal place; for example, 172800 / 60 / 60 / 24 gives "Good (2.0 days)".
            desc = ((response == -1) || (response == 0)) ? "Expired" : "Good (" + String.format("%.1f", response / 60f / 60f / 24f) + " days)";
        }
        return desc;
    }

    /**
     * Maps a setup step number to a string resource id, returned as an Object as row labels and
     * values are. Steps 0 and below map to not started, 1 to 5 to in progress, 6 to completed, and
     * anything above 6 to unknown.
     */
    private Object rssStateLabel(int rssState) {
        Object result;
        if (rssState <= 0) {
            result = R.string.ra_settings_row_rss_not_started;
        } else if (rssState < 6) {
            result = R.string.ra_settings_row_rss_in_progress;
        } else if (rssState == 6) {
            result = R.string.ra_settings_row_rss_completed;
        } else {
            result = R.string.ra_settings_row_rss_unknown;
        }
        return result;
    }


    // MENU
    //====================

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // The clear item from the shared menu is relabelled and reused as a refresh action.
        // findItem must find it, or setTitle throws.
        MenuItem clear = menu.findItem(R.id.action_clear);
        clear.setTitle("Refresh");
        clear.setVisible(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflates a menu resource shared with another screen; onPrepareOptionsMenu then adapts
        // its clear item.
        inflater.inflate(R.menu.error_log_menu, menu);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Without this call, the two menu callbacks above are never invoked for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        // Refresh only re-binds existing rows so each getValue reads current state again. Values
        // held in this fragment's fields, such as appRssValue, stay as they are.
        if (item.getItemId() == R.id.action_clear) {
            getAdapter().notifyDataSetChanged();
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    // LIST IMPLEMENTATION
    //====================

    @Override
    protected Object getDefaultTitle() {
        return "Remote Debug";
    }

    @Override
    protected View getEmptyView() {
        // Layout shown when the list has no rows.
        return View.inflate(getActivity(), R.layout.list_fragment, null);
    }

    @Override
    protected boolean hasDividers() {
        // The list's own dividers are off; the rows' divider flags are handled by hideRowDividers
        // at the end of getItems.
        return false;
    }

    @Override
    protected List<RowItem> getItems() {
        // Rows are added in display order, grouped under the header items. The list is built once
        // per call and captures this fragment in every anonymous config.
        List<RowItem> items = new ArrayList<>();

        // Restores the session before any row is created, so the User ID and Created On rows read
        // stored values and not an empty session.
        UserSession.getInstance().restore(getActivity());

        // MAC INFO

        items.add(new HeaderItem(new HeaderItem.HeaderConfig() {
            @Override
            public Object getLabel() {
                return "RSS & MAC Info";
            }
        }));

        items.add(new KeyValueItem(new KeyValueItem.KeyValueConfig() {
            @Override
            public Object getLabel() {
                return "App Mac Address";
            }

            @Override
            public Object getValue() {
                return LoginActivity.getAppMacAddress();
            }

            @Override
            public boolean isChevronVisible() {
                return true;
            }

            @Override
            public void runRowAction(Context context, RowLayout row) {
                // Repeated taps cycle the saved app MAC through three values: default, hub MAC,
                // sentinel, then back to default. For example, with default A and hub H, A goes to
                // H by the second branch. H matches neither branch and keeps the sentinel. The
                // sentinel goes back to A. When the default is itself the sentinel, the first
                // branch sets the hub MAC instead.
                String app = LoginActivity.getAppMacAddress();
                String logicResult = "bad empty app mac";

                if (app.equals("bad empty app mac")) {
                    if (app.equals(appMacDefault)) {
                        logicResult = LoginActivity.getHubMacAddress();
                    } else {
                        logicResult = appMacDefault;
                    }

                } else if (app.equals(appMacDefault)) {
                    // If the default already equals the hub MAC, this branch leaves the sentinel
                    // in place, so the cycle skips straight from default to sentinel.
                    if (!app.equals(LoginActivity.getHubMacAddress()))
                        logicResult = LoginActivity.getHubMacAddress();

                }

                // Saved through LoginActivity so that getValue, which reads LoginActivity and not
                // a local field, shows the new address after the re-bind below.
                LoginActivity.saveMacAddress(logicResult);

                getAdapter().notifyDataSetChanged();
            }

            @Override
            public boolean isDividerVisible() {
                return dividerVisible;
            }
        }));

        items.add(new KeyValueItem(new KeyValueItem.KeyValueConfig() {
            @Override
            public Object getLabel() {
                return "Hub Mac Address";
            }

            @Override
            public Object getValue() {
                return LoginActivity.getHubMacAddress();
            }

            @Override
            public boolean isChevronVisible() {
                return false;
            }

            @Override
            public void runRowAction(Context context, RowLayout row) {

            }

            @Override
            public boolean isDividerVisible() {
                return dividerVisible;
            }
        }));

        items.add(new KeyValueItem(new KeyValueItem.KeyValueConfig() {
            @Override
            public Object getLabel() {
                return "App RSS Value";
            }

            @Override
            public Object getValue() {
                return appRssValue;
            }

            @Override
            public boolean isChevronVisible() {
                return true;
            }

            @Override
            public void runRowAction(Context context, RowLayout row) {
                // Cycles "" to RSS_0, then one step per tap up to RSS_6, then back to "". Each
                // step keeps the integer in LoginActivity, with -1 standing for "".
                String newRssValue = "RSS_";
                int rssAsInt = 0;
                if (appRssValue.equals("")) {
                    newRssValue += Integer.toString(rssAsInt);
                } else {
                    // Drops the 4-character "RSS_" prefix; for example, "RSS_5" parses to 5,
                    // becomes 6 and yields "RSS_6". A default built from -1, "RSS_-1", parses to
                    // -1 and steps to "RSS_0".
                    rssAsInt = Integer.parseInt(appRssValue.substring(4));
                    rssAsInt++;
                    if (rssAsInt <= 6)
                        newRssValue += Integer.toString(rssAsInt);
                    else {
                        // Past step 6, the display goes blank and the stored integer becomes -1.
                        // The next tap then takes the empty branch and starts again at RSS_0.
                        newRssValue = "";
                        rssAsInt = -1;
                    }
                }
                LoginActivity.setAppRss(rssAsInt);
                appRssValue = newRssValue;
                getAdapter().notifyDataSetChanged();
            }

            @Override
            public boolean isDividerVisible() {
                return dividerVisible;
            }
        }));

        items.add(new KeyValueItem(new KeyValueItem.KeyValueConfig() {
            @Override
            public Object getLabel() {
                return "Hub RSS (MAD) Value";
            }

            @Override
            public Object getValue() {
                return hubRssValue;
            }

            @Override
            public boolean isChevronVisible() {
                return true;
            }

            @Override
            public void runRowAction(Context context, RowLayout row) {
                // This follows the same "" -> RSS_0 ... RSS_6 -> "" cycle as the app RSS row, but
                // the hub value is pushed only as a string, with no int kept. A missing value (a hub
                // without the property) or one without the "RSS_" prefix ("SAMI" in remote mode)
                // starts the cycle as "" does.
                String newRssValue = "RSS_";
                int rssAsInt = 0;
                if (hubRssValue == null || !hubRssValue.startsWith("RSS_")) {
                    newRssValue += Integer.toString(rssAsInt);
                } else {
                    rssAsInt = Integer.parseInt(hubRssValue.substring(4));
                    rssAsInt++;
                    if (rssAsInt <= 6)
                        newRssValue += Integer.toString(rssAsInt);
                    else newRssValue = "";
                }
                // Pushes the new step to the hub. The local copy is updated as well, so the row
                // shows the new value without reading the property back.
                SystemPropertyUtils.setMobileAppData(newRssValue);
                hubRssValue = newRssValue;

                getAdapter().notifyDataSetChanged();
            }

            @Override
            public boolean isDividerVisible() {
                return dividerVisible;
            }
        }));

        // HUB / APP BEHAVIOR

        items.add(new KeyValueItem(new KeyValueItem.KeyValueConfig() {
            @Override
            public Object getLabel() {
                return "Clear Hub Flash";
            }

            @Override
            public Object getValue() {
                return "Now";
            }

            @Override
            public boolean isChevronVisible() {
                return true;
            }

            @Override
            public void runRowAction(final Context context, RowLayout row) {
                AlertDialog.Builder flashDialog = DialogHelper.createDialog("Remote Debug", "\nYou are about to clear hub flash\n\nAre you sure you want to continue?", getActivity());
                flashDialog.setPositiveButton(R.string.alert_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The command is sent through the application's shared client, and replies
                        // go to a callback tied to this fragment. The toast is shown as soon as
                        // the command is dispatched, without waiting for a reply.
                        Application.getInstance().getClient().dispatchCommand(new Command("ClearFlash"), new ResponseCallback(RemoteDebugFragment.this, "LocalRemoteDebugFrag"));
                        DialogHelper.showToast("Hub Flash Cleared");
                    }
                });
                flashDialog.setNegativeButton(R.string.alert_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //do nothing
                    }
                });
                flashDialog.show();
            }

            @Override
            public boolean isDividerVisible() {
                return dividerVisible;
            }
        }));

        items.add(new KeyValueItem(new KeyValueItem.KeyValueConfig() {
            @Override
            public Object getLabel() {
                return "Clear App Data";
            }

            @Override
            public Object getValue() {
                return "Now";
            }

            @Override
            public boolean isChevronVisible() {
                return true;
            }

            @Override
            public void runRowAction(final Context context, RowLayout row) {
                AlertDialog.Builder dialogBuilder = DialogHelper.createDialog("Remote Debug", "Are you sure you want to clear all the application data?", getActivity());
                dialogBuilder.setPositiveButton(R.string.alert_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // clearApplicationUserData exists only from KitKat on, so the call is
                        // guarded by the SDK level. The toast below is shown on every version.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).clearApplicationUserData();
                            Log.d("LocalRemoteDebugFrag", "*bw* App Memory Cleared");
                        }
                        DialogHelper.showToast("App Memory Cleared");
                    }
                });
                dialogBuilder.setNegativeButton(R.string.alert_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //do nothing
                    }
                });
                dialogBuilder.show();
            }

            @Override
            public boolean isDividerVisible() {
                return dividerVisible;
            }
        }));

        items.add(new KeyValueItem(new KeyValueItem.KeyValueConfig() {
            @Override
            public Object getLabel() {
                return "Client Disconnect Counter";
            }

            @Override
            public Object getValue() {
                return Integer.toString(Application.getInstance().disconnectCount);
            }

            @Override
            public boolean isChevronVisible() {
                return true;
            }

            @Override
            public void runRowAction(Context context, RowLayout row) {
                // Resets the shared counter on the Application instance; the re-bind then shows 0.
                Application.getInstance().disconnectCount = 0;
                DialogHelper.showToast("Disconnect Counter Cleared");
                getAdapter().notifyDataSetChanged();
            }

            @Override
            public boolean isDividerVisible() {
                return dividerVisible;
            }
        }));

        // APP ACCOUNT INFO

        items.add(new HeaderItem(new HeaderItem.HeaderConfig() {
            @Override
            public Object getLabel() {
                return "App Acct Info";
            }
        }));

        items.add(new KeyValueItem(new KeyValueItem.KeyValueConfig() {
            @Override
            public Object getLabel() {
                return "User Token";
            }

            @Override
            public Object getValue() {
                Object value;
                if (Client.accessToken == null) {
                    value = "null";
                } else {
                    value = Client.accessToken;
                }
                return value;
            }

            @Override
            public boolean isChevronVisible() {
                return true;
            }

            @Override
            public void runRowAction(Context context, RowLayout row) {
                // Three-way cycle on the client's in-memory token: null loads the stored
                // preference, a real value becomes the "U-trashed" marker, and the marker becomes
                // null. If no token is stored, a tap on null leaves it null. Nothing is written
                // back here; that happens only through the Save row.
                if (Client.accessToken == null) {
                    Client.accessToken = PreferenceUtils.getString("accessToken", getActivity());
                } else if (Client.accessToken.equals("U-trashed")) {
                    Client.accessToken = null;
                } else {
                    Client.accessToken = "U-trashed";
                }

                getAdapter().notifyDataSetChanged();
            }

            @Override
            public boolean isDividerVisible() {
                return dividerVisible;
            }
        }));

        items.add(new KeyValueItem(new KeyValueItem.KeyValueConfig() {
            @Override
            public Object getLabel() {
                return "Refresh Token";
            }

            @Override
            public Object getValue() {
                Object value;
                if (Client.refreshToken == null) {
                    value = "null";
                } else {
                    value = Client.refreshToken;
                }
                return value;
            }

            @Override
            public boolean isChevronVisible() {
                return true;
            }

            @Override
            public void runRowAction(Context context, RowLayout row) {
                // Same three-way cycle as the User Token row, with the "R-trashed" marker and the
                // stored refresh token.
                if (Client.refreshToken == null) {
                    Client.refreshToken = PreferenceUtils.getString("refreshToken", getActivity());
                } else if (Client.refreshToken.equals("R-trashed")) {
                    Client.refreshToken = null;
                } else {
                    Client.refreshToken = "R-trashed";
                }

                getAdapter().notifyDataSetChanged();
            }

            @Override
            public boolean isDividerVisible() {
                return dividerVisible;
            }
        }));

        items.add(new KeyValueItem(new KeyValueItem.KeyValueConfig() {
            @Override
            public Object getLabel() {
                return "User ID";
            }

            @Override
            public Object getValue() {
                Object value;
                if (UserSession.getInstance().getUserId() == null) {
                    value = "null";
                } else {
                    value = UserSession.getInstance().getUserId();
                }
                return value;
            }

            @Override
            public boolean isChevronVisible() {
                return true;
            }

            @Override
            public void runRowAction(Context context, RowLayout row) {
                String userID = UserSession.getInstance().getUserId();

                // Same cycle again for the session's user ID, using the "I-trashed" marker. The
                // result is written back through UserSession.setUserId, not through a static
                // field.
                if (userID == null) {
                    userID = PreferenceUtils.getString("userID", getActivity());
                } else if (userID.equals("I-trashed")) {
                    userID = null;
                } else {
                    userID = "I-trashed";
                }
                UserSession.getInstance().setUserId(userID);

                getAdapter().notifyDataSetChanged();
            }

            @Override
            public boolean isDividerVisible() {
                return dividerVisible;
            }
        }));

        items.add(new KeyValueItem(new KeyValueItem.KeyValueConfig() {
            @Override
            public Object getLabel() {
                return "Save Token / User Data";
            }

            @Override
            public Object getValue() {
                return "OK";
            }

            @Override
            public boolean isChevronVisible() {
                return true;
            }

            @Override
            public void runRowAction(Context context, RowLayout row) {
                // Writes the tokens and the session to preferences, so values set by the rows
                // above can outlast the process.
                PreferenceUtils.storeTokens(getActivity());
                UserSession.getInstance().save(getActivity());
                DialogHelper.showToast("Saved to Preferences");
            }

            @Override
            public boolean isDividerVisible() {
                return dividerVisible;
            }
        }));

        items.add(new KeyValueItem(new KeyValueItem.KeyValueConfig() {
            @Override
            public Object getLabel() {
                return "Created On";
            }

            @Override
            public Object getValue() {
                long timestamp = UserSession.getInstance().getCreatedOn();
                // Formats the session's creation time in the device's default time zone, as
                // month/day/year. A new format is built on each call because getValue can run on
                // every re-bind.
                @SuppressLint("SimpleDateFormat") DateFormat df = new SimpleDateFormat("MM/dd/yyyy");
                return df.format(new Date(timestamp));
            }

            @Override
            public boolean isChevronVisible() {
                return false;
            }

            @Override
            public boolean isDividerVisible() {
                return dividerVisible;
            }
        }));

        items.add(new KeyValueItem(new KeyValueItem.KeyValueConfig() {
            @Override
            public Object getLabel() {
                return "Authorization";
            }

            @Override
            public Object getValue() {
                // Passes the stored access token as the user argument, so describeAuthorization
                // checks that token against itself.
                String user = PreferenceUtils.getString("accessToken", getActivity());

                return describeAuthorization(user);
            }

            @Override
            public boolean isChevronVisible() {
                return false;
            }

            @Override
            public boolean isDividerVisible() {
                return dividerVisible;
            }
        }));


        // HUB ACCOUNT INFO

        items.add(new HeaderItem(new HeaderItem.HeaderConfig() {
            @Override
            public Object getLabel() {
                return "Hub Acct Info";
            }
        }));

        items.add(new KeyValueItem(new KeyValueItem.KeyValueConfig() {
            @Override
            public Object getLabel() {
                return "User Token";
            }

            @Override
            public Object getValue() {
                String auth = SystemPropertyUtils.getHubUserToken();
                Object value;
                if (auth == null) {
                    value = "null";
                } else {
                    value = auth;
                }
                return value;
            }

            @Override
            public boolean isChevronVisible() {
                return true;
            }

            @Override
            public void runRowAction(Context context, RowLayout row) {
                String token = SystemPropertyUtils.getHubUserToken();

                PropertyList propertyList = new PropertyList();
                // Pushes an empty user-token property to the hub; getValue then reads the hub's
                // value again on re-bind. The token read just above is not used.
                propertyList.putProperty(new Property(SystemPropertyKeys.samsungUserToken, ""));
                SystemPropertyUtils.pushProperties(propertyList);

                getAdapter().notifyDataSetChanged();
            }

            @Override
            public boolean isDividerVisible() {
                return dividerVisible;
            }
        }));

        items.add(new KeyValueItem(new KeyValueItem.KeyValueConfig() {
            @Override
            public Object getLabel() {
                return "Refresh Token";
            }

            @Override
            public Object getValue() {
                String refresh = SystemPropertyUtils.getHubRefreshToken();
                Object value;
                if (refresh == null) {
                    value = "null";
                } else {
                    value = refresh;
                }
                return value;
            }

            @Override
            public boolean isChevronVisible() {
                return true;
            }

            @Override
            public void runRowAction(Context context, RowLayout row) {
                String token = SystemPropertyUtils.getHubUserToken();

                PropertyList propertyList = new PropertyList();
                // Pushes an empty refresh-token property. An empty refresh token is what the hub
                // Authorization row reads as "Needs Refreshed / Known Expired".
                propertyList.putProperty(new Property(SystemPropertyKeys.samsungRefreshToken, ""));
                SystemPropertyUtils.pushProperties(propertyList);

                getAdapter().notifyDataSetChanged();
            }

            @Override
            public boolean isDividerVisible() {
                return dividerVisible;
            }
        }));

        items.add(new KeyValueItem(new KeyValueItem.KeyValueConfig() {
            @Override
            public Object getLabel() {
                return R.string.ra_settings_row_title_email_addr;
            }

            @Override
            public Object getValue() {
                String email;
                // A null hub token is taken to mean the hub lacks the property and is shown as
                // "Wrong Version". Otherwise the profile is fetched each time the value is read,
                // and a null profile is shown as "No User Account".
                String token = SystemPropertyUtils.getHubUserToken();
                if (token == null) {
                    email = "Wrong Version";
                } else {
                    UserEnvelope profile = LoginActivity.fetchUserProfile(token);
                    email = (profile == null) ? "No User Account" : profile.getData().getEmail();
                }
                return email;
            }

            @Override
            public boolean isChevronVisible() {
                return false;
            }

            @Override
            public boolean isDividerVisible() {
                return dividerVisible;
            }
        }));

        items.add(new KeyValueItem(new KeyValueItem.KeyValueConfig() {
            @Override
            public Object getLabel() {
                return "Authorization";
            }

            @Override
            public Object getValue() {
                String user = SystemPropertyUtils.getHubUserToken();
                String refresh = SystemPropertyUtils.getHubRefreshToken();
                Object desc;

                // Checks run in order: a missing property on either token, then an empty refresh
                // token, and only then the expiry check. The expiry check compares the app's
                // stored access token with the hub user token.
                if (user == null || refresh == null) {
                    desc = "Wrong Version";
                } else {
                    if (refresh.equals("")) {
                        desc = "Needs Refreshed / Known Expired";
                    } else {
                        desc = describeAuthorization(user);
                    }
                }
                return desc;
            }

            @Override
            public boolean isChevronVisible() {
                return false;
            }

            @Override
            public boolean isDividerVisible() {
                return dividerVisible;
            }
        }));

        items.add(new KeyValueItem(new KeyValueItem.KeyValueConfig() {
            @Override
            public Object getLabel() {
                return R.string.ra_settings_row_title_setup_state;
            }

            @Override
            public Object getValue() {
                String state = SystemPropertyUtils.getMobileAppData();
                Object desc;
                if (state == null) {
                    desc = "Wrong Version";
                } else if (state.equals("")) {
                    desc = "Not Set";
                } else if (state.startsWith("RSS_")) {
                    // This strips the "RSS_" prefix, e.g. "RSS_3" -> 3, which shows as in
                    // progress.
                    String value = state.substring("RSS_".length());
                    // Integer.parseInt throws if the text after the prefix is not a number.
                    desc = rssStateLabel(Integer.parseInt(value));
                } else {
                    // "SAMI" in remote mode
                    desc = state;
                }
                return desc;
            }

            @Override
            public boolean isChevronVisible() {
                return false;
            }

            @Override
            public boolean isDividerVisible() {
                return dividerVisible;
            }
        }));

        // OTHER
        items.add(new HeaderItem(new HeaderItem.HeaderConfig() {
            @Override
            public Object getLabel() {
                return R.string.settings_header_other;
            }
        }));

        items.add(new KeyValueItem(new KeyValueItem.KeyValueConfig() {
            @Override
            public Object getLabel() {
                return "Force State Change To";
            }

            @Override
            public Object getValue() {
                return (forcedState == null) ? "null" : forcedState.name();
            }

            @Override
            public boolean isChevronVisible() {
                return true;
            }

            @Override
            public void runRowAction(Context context, RowLayout row) {
                // Applies the state shown on the row before advancing it, so the displayed value
                // is always what the next tap will force. A tap while it shows "null" passes null.
                MainActivity.getInstance().setForcedState(forcedState);

                if (forcedState == null) {
                    forcedState = Application.AppState.Disconnected;
                } else {
                    // Steps through the AppState values by ordinal; after the last one, the state
                    // returns to null. From null it jumps to Disconnected rather than to ordinal
                    // 0.
                    int ordinal = forcedState.ordinal() + 1;
                    if (ordinal >= Application.AppState.values().length) {
                        forcedState = null;
                    } else {
                        forcedState = Application.AppState.fromOrdinal(ordinal);
                    }
                }
                getAdapter().notifyDataSetChanged();
            }

            @Override
            public boolean isDividerVisible() {
                return dividerVisible;
            }
        }));

        // Runs after every row has been added, so the divider change reaches every row, headers
        // included.
        FragmentUtils.hideRowDividers(items);

        return items;
    }

}
