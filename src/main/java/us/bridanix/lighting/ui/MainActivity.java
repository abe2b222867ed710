/*
 * Drives the app's main screen from the Application connection state machine. State broadcasts
 * reach appStateReceiver, which dispatches to a handleState method per state; each method picks a
 * fragment through showScreen, starts LoginActivity or the setup activity, or sets
 * pendingStateChange when the activity is not resumed so that onResume can replay the state later.
 * startLoginActivity saves the current state and unregisters the state receiver.
 * resumeHelperProcess re-registers it when the user comes back and then runs the action stored in
 * pendingResumeAction. While Connected, system-info broadcasts can raise a daily-throttled
 * firmware update alert. The class also counts remote hub errors, watches for a stalled cloud
 * connection on a background thread, and pushes location, time zone and tokens to the hub as
 * system properties.
 */
package us.bridanix.lighting.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.os.StrictMode;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Toast;

import java.util.HashSet;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

import us.bridanix.lighting.Application;
import us.bridanix.lighting.R;
import us.bridanix.lighting.client.Client;
import us.bridanix.lighting.client.Response;
import us.bridanix.lighting.client.ResponseCallback;
import us.bridanix.lighting.client.command.SetSystemPropertiesCommand;
import us.bridanix.lighting.client.model.DeviceInfo;
import us.bridanix.lighting.client.model.DmsLocation;
import us.bridanix.lighting.client.model.Property;
import us.bridanix.lighting.client.model.PropertyList;
import us.bridanix.lighting.client.model.Scene;
import us.bridanix.lighting.client.model.SystemPropertyKeys;
import us.bridanix.lighting.client.model.UpdateState;
import us.bridanix.lighting.error.ErrorManager;
import us.bridanix.lighting.ui.dashboard.DashboardFragment;
import us.bridanix.lighting.ui.dialog.DialogHelper;
import us.bridanix.lighting.ui.lights.AddLightActivity;
import us.bridanix.lighting.utils.AppConfiguration;
import us.bridanix.lighting.utils.PreferenceUtils;
import us.bridanix.lighting.utils.ScreenUtils;
import us.bridanix.lighting.utils.SystemPropertyUtils;

import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Tracks a single live instance in a static field, so other classes can reach the activity through
 * getInstance while it exists.
 */
public class MainActivity
extends FragmentStackActivity
{
    /**
     * Set in onCreate and cleared in releaseResources; releaseResources checks it is non-null so
     * its cleanup runs only once per instance.
     */
    private static MainActivity instance;

    /**
     * Static and public, so the remote/local choice outlives this instance and can be set by other
     * classes; it is reset to false on several paths, such as login resume, the Starting state and
     * local discovery.
     */
    public static boolean remoteMode = false;
    /**
     * Login mode of the most recent startLoginActivity call; resume action 7 starts the login
     * again with this same mode.
     */
    private static int lastLoginMode = -1;
    /**
     * Static, so the count of remote hub errors carries across activity instances;
     * reportRemoteHubError raises and lowers it.
     */
    private static int remoteHubErrorCount = 0;

    /**
     * Class of the fragment shown in R.id.content; showScreen compares against it and does nothing
     * when asked for the screen already shown.
     */
    private Class<? extends Fragment> currentScreenClass;

    /**
     * Created lazily on tablets and reused, so the same instance is added to and removed from the
     * dashboard holder.
     */
    private Fragment dashboardFragment;
    private View dashboardHolder;


    /**
     * Updated by updateScreenVisibleReceiver; while true, shouldShowUpdateAlert suppresses the
     * update alert.
     */
    private boolean updateScreenVisible = false;
    /**
     * Non-null while an update alert is on screen; each dialog button and cancel path sets it back
     * to null so a later alert can be shown.
     */
    private AlertDialog updateAlertDialog = null;

    private final BroadcastReceiver updateScreenVisibleReceiver =
            new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // A missing extra reads as false, so the update alert is allowed again.
            updateScreenVisible = intent.getBooleanExtra("ACTION_PARAM_VISIBLE", false);
            Log.d("MainActivity", "*bw* mUpdateScreenVisibleReceiver: " + updateScreenVisible);
        }
    };

    /**
     * Set when LoginActivity is started; resumeHelperProcess logs the time elapsed since then when
     * a resume action is pending.
     */
    long loginStartTime = 0;
    /**
     * True between onResume and onPause; the state handlers that change screens or start
     * activities act only while it is true and otherwise set pendingStateChange.
     */
    private boolean resumed = false;
    /**
     * Set by a state handler that arrived while paused; onResume then resets to Disconnected and
     * asks Application to determine the state again, so the missed transition is replayed.
     */
    private boolean pendingStateChange = false;

    /**
     * Action code run once by resumeHelperProcess after login returns, then reset to 0; 0 means
     * nothing to do, and codes 1 to 7 each select one branch of its switch.
     */
    private int pendingResumeAction = 0;
    /**
     * One-shot state that resumeHelperProcess applies with transitionTo when a login finishes,
     * then clears.
     */
    private Application.AppState forcedState = null;
    /**
     * State saved by startLoginActivity just before the login screen opens; resumeHelperProcess
     * compares it with the state read on return.
     */
    private Application.AppState previousState = null;
    /**
     * True from startLoginActivity until resumeHelperProcess, and used to block a second login
     * from starting while one is open.
     */
    private boolean loginRunning = false;
    /**
     * Content view watched for its first layout after a local connect; detachConnectedView removes
     * the listener and clears it.
     */
    View connectedView = null;
    GlobalLayoutListener layoutListener;

    /**
     * One-shot flag read by handleStateNotDiscovered: when set, it keeps the current remoteMode
     * instead of recomputing it from the login state, then clears itself.
     */
    private boolean skipNotDiscoveredLogin = false;
    
    /**
     * IDs of scenes reported as running, so that a later "not running" update can tell whether to
     * show the "scene has run" toast; created in onCreate and cleared in releaseResources.
     */
    private HashSet<Integer> runningSceneIds;
    
        
    /**
     * Forwards each state callback to the matching handleState method after calling the superclass
     * hook; startLoginActivity unregisters it while login is open.
     */
    private final Application.StateChangeReceiver appStateReceiver =
            new Application.StateChangeReceiver()
    {
        @Override
        protected void onDisconnected(Application.AppState oldState)
        {
            super.onDisconnected(oldState);
            handleStateDisconnected(oldState);
        }

        @Override
        protected void onStarting(Application.AppState oldState)
        {
            super.onStarting(oldState);
            handleStateStarting(oldState);
        }

        @Override
        protected void onDiscovering(Application.AppState oldState)
        {
            super.onDiscovering(oldState);
            handleStateDiscovering(oldState);
        }

        @Override
        protected void onConnecting(Application.AppState oldState)
        {
            super.onConnecting(oldState);
            handleStateConnecting(oldState);
        }

        @Override
        protected void onConnected(Application.AppState oldState)
        {
            super.onConnected(oldState);
            handleStateConnected(oldState);
        }

        @Override
        protected void onSetup(Application.AppState oldState)
        {
            super.onSetup(oldState);
            handleStateSetup(oldState);
        }

        @Override
        protected void onPaused(Application.AppState oldState)
        {
            super.onPaused(oldState);
            handleStatePaused(oldState);
        }

        @Override
        protected void onNoWifi(Application.AppState oldState)
        {
            super.onNoWifi(oldState);
            handleStateNoWifi(oldState);
        }

        @Override
        protected void onNotDiscovered(Application.AppState oldState)
        {
            super.onNotDiscovered(oldState);
            handleStateNotDiscovered(oldState);
        }
    };
    
    /**
     * Handles client status updates: it tracks which scenes are running and logs refresh-token
     * changes.
     */
    private Client.IntentReceiver statusUpdateReceiver = new Client.IntentReceiver()
    {
        @Override
        public void onClientIntent(Context context, Client.ClientIntent clientIntent)
        {
            // Guard for intents that carry no status update, which are logged and dropped.
            Response statusUpdate = clientIntent.getStatusUpdate();
            if (statusUpdate == null)
            {
                Log.e("MainActivity", "Invalid status update: " + statusUpdate);
                return;
            }
            // A scene update matters only if its property list has the running key; other scene
            // property changes return early.
            if ("ScenePropertiesChanged".equals(statusUpdate.getService()))
            {
                try
                {
                    JSONObject change = statusUpdate.getJSONObject(Scene.propertyListKey.getKey());
                    if (change.has(Scene.running.getKey()) == false)
                    {
                        return;
                    }
                    boolean isRunning = change.getBoolean(Scene.running.getKey());
                    // "SID" identifies the scene; its Scene is looked up so the toast can show its
                    // display name.
                    int sceneId = statusUpdate.getInt("SID");
                    Scene scene = Application.getInstance().getClient().getScene(sceneId);
                    // A start is recorded even when the scene is not known to the client. For
                    // example, SID 7 reported running adds 7 to the set; a later stop for 7
                    // removes it and shows one toast; a second stop for 7 finds nothing to remove
                    // and shows no toast.
                    if (isRunning)
                    {
                        runningSceneIds.add(sceneId);
                    }
                    else
                    {
                        // A stop for a scene unknown to the client is logged and ignored, and its
                        // ID stays in the set if it was there.
                        if (scene == null)
                        {
                            Log.e("MainActivity", "Invalid status update: " + statusUpdate);
                            return;
                        }
                        // remove returns true only when the ID was being tracked, so a scene gives
                        // one toast per start/stop pair, and none when the stop arrives without a
                        // start having been seen.
                        if (runningSceneIds.remove(sceneId))
                        {
                            String message = String.format(getString(R.string.scene_has_run), scene.getDisplayName());
                            Toast.makeText(MainActivity.this, message, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                catch (JSONException e)
                {
                    Log.e("MainActivity", "Invalid status update: " + statusUpdate);
                }
            }
            
            // Only logs when the refresh-token property changed; nothing else is acted on here.
            if (statusUpdate.getService().equals("SystemPropertiesChanged"))
            {
                try
                {
                    JSONObject propertyList = statusUpdate.getJSONObject(SystemPropertyKeys.propertyList.getKey());
                    if (propertyList.has(SystemPropertyKeys.samsungRefreshToken.getKey()))
                    {
                        Log.d("MainActivity", "*bw* mStatusUpdateReceiver - refresh token updated");
                    }
                }
                catch (JSONException e)
                {
                    Log.e("MainActivity", "Invalid status update: " + statusUpdate);
                }
            }
        }
    };

    /**
     * Classifies the active network as "WIFI", one of "2G", "3G", "3.5G", "3.75G" or "4G" for
     * known mobile subtypes, "?" for other connected networks, or "-" when nothing is connected.
     * handleStateDiscovering uses the result to choose between local discovery and remote mode.
     */
    public static String getNetworkClass( Context context )
    {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService( Context.CONNECTIVITY_SERVICE );
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();

        // Only logs; a null network info falls through to the "-" result below.
        if ( info == null )
        {
            Log.d( "MainActivity", "*bw* getNetworkClass: NULL !!!" );
        }
        else
        {
            Log.d( "MainActivity", "*bw* getNetworkClass: " + info );
        }

        // Starts as "-" and is overwritten only for a connected network, so a present but
        // disconnected network also gives "-".
        String type = "-";
        if ( info != null && info.isConnected() )
        {
            // Compares against the legacy ConnectivityManager type constants of NetworkInfo.
            if ( info.getType() == ConnectivityManager.TYPE_WIFI )
            {
                type = "WIFI";
            }
            else if ( info.getType() == ConnectivityManager.TYPE_MOBILE )
            {
                // Mobile subtype from TelephonyManager; for example NETWORK_TYPE_LTE gives "4G"
                // and NETWORK_TYPE_EDGE gives "2G".
                int mobileType = info.getSubtype();
                String mobileTypeName = info.getSubtypeName();
                Log.d( "MainActivity", "*bw* Network Subtype: " + mobileType + ", name: " + mobileTypeName );
                switch ( mobileType )
                {
                    case TelephonyManager.NETWORK_TYPE_GPRS :
                    case TelephonyManager.NETWORK_TYPE_EDGE :
                    case TelephonyManager.NETWORK_TYPE_CDMA :
                    case TelephonyManager.NETWORK_TYPE_1xRTT :
                    case TelephonyManager.NETWORK_TYPE_IDEN :
                        type = "2G";
                        break;

                    case TelephonyManager.NETWORK_TYPE_UMTS :
                    case TelephonyManager.NETWORK_TYPE_EVDO_0 :
                    case TelephonyManager.NETWORK_TYPE_EVDO_A :
                    case TelephonyManager.NETWORK_TYPE_EVDO_B :
                    case TelephonyManager.NETWORK_TYPE_EHRPD :
                    case TelephonyManager.NETWORK_TYPE_HSPAP :
                        type = "3G";
                        break;
                    
                    case TelephonyManager.NETWORK_TYPE_HSDPA :
                    case TelephonyManager.NETWORK_TYPE_HSUPA :
                        type = "3.5G";
                        break;

                    case TelephonyManager.NETWORK_TYPE_HSPA :
                        type = "3.75G";
                        break;
                        
                    case TelephonyManager.NETWORK_TYPE_LTE :
                        type = "4G";
                        break;
                        
                    // Subtypes not listed, including ones added in newer platform releases, give
                    // "?", which handleStateDiscovering treats like a mobile network and so goes
                    // remote if logged in.
                    default :
                        type = "?";
                }
            }
            else
            {
                // Connected networks that are neither Wi-Fi nor mobile also give "?".
                type = "?";
            }
        }
        else
        {
            type = "-";
        }
        return type;
    }

    /**
     * Undoes what onCreate, onPostCreate and showScreen set up: receivers, dialogs, scene tracking
     * and the layout listener.
     */
    @Override
    protected void releaseResources()
    {
        super.releaseResources();

        // Guarded by the static instance, so a second call after cleanup does nothing.
        if (instance != null)
        {
            Log.d("MainActivity", "*bw* MainActivity: releaseResources");

            // Drops the remote cloud connection before the receivers that react to state changes
            // are removed.
            LoginActivity.remoteCloudDisconnect();
            LocalBroadcastManager.getInstance(this).unregisterReceiver(appStateReceiver);

            LocalBroadcastManager.getInstance(this).unregisterReceiver(statusUpdateReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(systemInfoReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(updateScreenVisibleReceiver);

            // Same dialog teardown that showScreen performs when it leaves the Connected state.
            updateScreenVisible = false;
            if (updateAlertDialog != null)
            {
                updateAlertDialog.dismiss();
                updateAlertDialog = null;
            }
            // The help fragment is a DialogFragment, dismissed allowing state loss because this
            // can run after the activity state is saved.
            DialogHelper.dismissAllDialogs(this);
            Fragment helpFragment = getSupportFragmentManager().findFragmentByTag("fragment_help");
            if (helpFragment instanceof android.support.v4.app.DialogFragment)
                ((android.support.v4.app.DialogFragment)helpFragment).dismissAllowingStateLoss();
            
            // Null check because a second release, or one before onCreate, may find the set
            // already gone.
            if (runningSceneIds != null)
            {
                runningSceneIds.clear();
                runningSceneIds = null;
            }

            // Removes the global layout listener so it cannot start a login after teardown.
            detachConnectedView();

            // From here on, getInstance returns null until the next onCreate.
            instance = null;
        }
    }

    /**
     * Handles results of the two activities this class starts with request codes: 100 from
     * handleStateSetup (initial setup) and 101 for the update screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // The result code is not checked for initial setup, so finishing or backing out of setup
        // both take this path.
        if (requestCode == 100) // REQUEST_CODE_INITIAL_SETUP
        {
            // In remote mode, setup ends by leaving remote mode and going to Disconnected, which
            // shows the connecting screen.
            if (remoteMode)
            {
                remoteMode = false;
                Application.getInstance().transitionTo(Application.AppState.Disconnected);
            }
            else
            {
                // In local mode, the hub's configured property is set to true, and the app moves
                // to Connected only if the client accepted the command for dispatch.
                Property property = new Property(SystemPropertyKeys.configured, true);
                boolean ok = Application.getInstance().getClient().dispatchCommand(
                        new SetSystemPropertiesCommand(property),
                        new ResponseCallback(this, "MainActivity"));
                Log.d("MainActivity", "*bw* onActivityResult: REQUEST_CODE_INITIAL_SETUP = " + ok);

                if (ok)
                    Application.getInstance().transitionTo(Application.AppState.Connected);
            }
        }
        else if (requestCode == 101) // REQUEST_CODE_UPDATE
        {
            // After a successful update, every saved "ask me tomorrow" time is wiped, so a later
            // firmware version is offered again straight away.
            if (resultCode == RESULT_OK)
            {
                clearUpdateTimes();
            }
        }
    }

    /**
     * The activity handles configuration changes itself, so the dashboard has to be re-evaluated
     * here, for example on rotation.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        updateDashboardVisibility(newConfig);
    }

    /**
     * On tablets, shows the dashboard beside the main content only while Connected and when the
     * screen is extra large or in landscape; on other devices it does nothing. For example, a
     * large tablet in portrait hides it, and the same tablet turned to landscape shows it.
     */
    private void updateDashboardVisibility(Configuration config)
    {
        if (ScreenUtils.isTablet(this))
        {
            int visibility = View.GONE;

            if (Application.getInstance().getAppState() == Application.AppState.Connected
                    && (ScreenUtils.isXLargeScreen(this) || config.orientation == Configuration.ORIENTATION_LANDSCAPE))
                visibility = View.VISIBLE;

            // Fragment and holder view are created and found lazily on first use and then kept, so
            // the same fragment instance is the one added and removed.
            if (dashboardFragment == null)
                dashboardFragment = new MainActivity.HomeDashboardFragment();

            if (dashboardHolder == null)
                dashboardHolder = findViewById(R.id.dashboard_holder);

            FragmentManager fragmentManager = getSupportFragmentManager();

            if (visibility == View.VISIBLE)
            {
                // Adds the fragment only when the holder is empty, so repeated calls do not stack
                // copies.
                if (fragmentManager.findFragmentById(dashboardHolder.getId()) == null)
                    fragmentManager.beginTransaction().add(
                            dashboardHolder.getId(), dashboardFragment).commit();
            }
            else
            {
                // Removes only when something is attached; remove targets the stored
                // dashboardFragment instance.
                if (fragmentManager.findFragmentById(dashboardHolder.getId()) != null)
                    fragmentManager.beginTransaction().remove(dashboardFragment).commit();
            }

            // The holder's visibility is set after the fragment change, so a hidden holder also
            // takes no layout space.
            dashboardHolder.setVisibility(visibility);
        }
    }

    /**
     * Sets up the singleton, the thread policy, the scene set and the layout, then asks for any
     * missing storage and location permissions; receivers are registered later, in onPostCreate.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Log.d("MainActivity", "*bw* ---------------------------------------------------------------");
        Log.d("MainActivity", "*bw* MainActivity: onCreate");

        // Published before anything else, so code reached from later lifecycle calls can already
        // use getInstance.
        instance = this;
        Log.d("MainActivity", "*bw* MainActivity Instance: " + this);

        // Lifts StrictMode's thread checks on SDK levels above 9, so disk and network calls made
        // on the main thread are not flagged.
        if (Build.VERSION.SDK_INT > 9)
        {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
        
        // Kept if already present; it is only set to null by releaseResources.
        if (runningSceneIds == null)
        {
            runningSceneIds = new HashSet<Integer>();
        }

        setContentView(R.layout.main_activity);

        // Runtime permissions
        String[] permissionsNeeded = new String[3];
        // Each missing permission is written at index permissionsRequested, so the requested ones
        // sit together at the front. For example, with storage granted and both location
        // permissions missing, fine location goes to index 0 and coarse to index 1.
        for (int i = 0; i < permissionsNeeded.length; i++) permissionsNeeded[i] = "";

        int permissionsRequested = 0;
        // Logging needs write access to external storage, so it starts here only if that is
        // already granted, and otherwise in onRequestPermissionsResult.
        if (ActivityCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            permissionsNeeded[0] = Manifest.permission.WRITE_EXTERNAL_STORAGE;
            permissionsRequested++;
        }
        else
        {
            Application application = Application.getInstance();
            application.setupLogging();
        }
        if (ActivityCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
        {
            permissionsNeeded[permissionsRequested] = Manifest.permission.ACCESS_FINE_LOCATION;
            permissionsRequested++;
        }
        if (ActivityCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
        {
            permissionsNeeded[permissionsRequested] = Manifest.permission.ACCESS_COARSE_LOCATION;
            permissionsRequested++;
        }
        // Request code 0; the answer comes back in onRequestPermissionsResult.
        if (permissionsRequested > 0)
        {
            ActivityCompat.requestPermissions(this, permissionsNeeded, 0);
        }
    }

    /**
     * Only a storage grant is acted on here, by starting logging; location results are left to
     * later system calls that read them.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Walks the parallel permissions and results arrays, so index i of each refers to the same
        // permission.
        for (int i = 0; i < permissions.length; i++)
        {
            if (permissions[i].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE) && grantResults[i] == PackageManager.PERMISSION_GRANTED)
            {
                Application application = Application.getInstance();
                application.setupLogging();
            }
        }
    }

    /**
     * Clearing resumed makes the state handlers defer through pendingStateChange until the next
     * onResume.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        Log.d("MainActivity", "*bw* MainActivity: onPause");
        resumed = false;
    }

    /**
     * Receivers are registered here rather than in onCreate, after the layout is in place.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);

        Log.d("MainActivity", "*bw* MainActivity: onPostCreate");

        LocalBroadcastManager.getInstance(this).registerReceiver(appStateReceiver,
                new IntentFilter("ACTION_APP_STATE_CHANGED"));
        LocalBroadcastManager.getInstance(this).registerReceiver(statusUpdateReceiver,
                new IntentFilter("ACTION_STATUS_UPDATE"));

        // Calls the state receiver directly, with no intent, before determineAppState, so it runs
        // once even if no broadcast has arrived yet.
        appStateReceiver.onReceive(this, null);
        Application.getInstance().determineAppState();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        Log.d("MainActivity", "*bw* MainActivity: onRestart");
    }

    /**
     * The order matters: first replay a state deferred while paused, then finish any login that
     * just returned, then determine the state again.
     */
    @Override
    protected void onResume()
    {
        super.onResume();

        Log.d("MainActivity", "*bw* MainActivity: onResume");
        resumed = true;

        // A state that came in while paused is replayed by going back to Disconnected and letting
        // Application work out the state afresh.
        if (pendingStateChange == true)
        {
            Application.getInstance().transitionTo(Application.AppState.Disconnected);
            Application.getInstance().determineAppState();
            pendingStateChange = false;
        }

        // Must run after resumed is true, because the handlers it triggers only act when resumed.
        resumeHelperProcess();

        // Runs again after the login handling, because resumeHelperProcess may have changed the
        // state.
        Application.getInstance().determineAppState();

        // Hockey App
        net.hockeyapp.android.CrashManager.register(this, AppConfiguration.getClientId());
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        Log.d("MainActivity", "*bw* MainActivity: onStart");
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        Log.d("MainActivity", "*bw* MainActivity: onStop");
    }

    /**
     * May return null before onCreate or after releaseResources.
     */
    public static MainActivity getInstance()
    {
        return instance;
    }

    /**
     * Read and cleared by resumeHelperProcess only while a login is running.
     */
    public void setForcedState(Application.AppState newState)
    {
        this.forcedState = newState;
    }

    /**
     * Always returns true; the value is not used by the code here.
     */
    private boolean setPreviousState(Application.AppState state)
    {
        previousState = state;
        return true;
    }

    private boolean isLoginRunning()
    {
        return loginRunning;
    }

    /**
     * Always returns true; callers use it only for the side effect.
     */
    private boolean setLoginRunning(boolean state)
    {
        loginRunning = state;
        return true;
    }

    /**
     * Makes the next NotDiscovered handling keep the current remoteMode instead of recomputing it
     * from the login state.
     */
    public void setSkipNotDiscoveredLogin(boolean state)
    {
        skipNotDiscoveredLogin = state;
    }

    /**
     * Codes 1 to 7 each select one branch of the switch in resumeHelperProcess; 0 means no action.
     */
    public void setPendingResumeAction(int action)
    {
        pendingResumeAction = action;
    }

    private Application.AppState getPreviousState()
    {
        return previousState;
    }

    /**
     * Sets the state directly rather than through transitionTo, shows the connected screen, then
     * restarts the application's connection work.
     */
    private void goConnected()
    {
        Application.getInstance().setAppState(Application.AppState.Connected);
        showScreen(ConnectedFragment.class);
        Application.getInstance().restart();
    }

    /**
     * Safe to call repeatedly; the listener is removed only while the observer is still alive,
     * since a dead observer cannot be used.
     */
    private void detachConnectedView()
    {
        if (connectedView != null)
        {
            if (connectedView.getViewTreeObserver().isAlive())
                connectedView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        }
        connectedView = null;
    }

    /**
     * Runs on each resume. If a login was open, it first applies any forced state and re-registers
     * the state receiver. If the state then differs from the one saved before login, it replays
     * the state and drops the pending action. Otherwise it runs the pending action and resets it
     * to 0.
     */
    private void resumeHelperProcess()
    {
        // Read before any forced transition below, so currentState is the state as it was when
        // login returned.
        Application.AppState lastState = getPreviousState();
        Application.AppState currentState = Application.getInstance().getAppState();
        Log.d("MainActivity", "*bw* resumeHelperProcess: " + pendingResumeAction +
                ", Login Running = " + isLoginRunning() + ", Last State = " + lastState + ", current state = " + currentState);

        if (isLoginRunning())
        {
            // For example, with Connected saved, Connected current and forced NotDiscovered,
            // lastState becomes NotDiscovered, which differs from Connected, so the state is
            // replayed below.
            if (forcedState != null)
            {
                Log.d("MainActivity", "*bw* resumeHelperProcess: forcing state change = " + forcedState.name());
                Application.getInstance().transitionTo(forcedState);
                lastState = forcedState;
                forcedState = null;
            }
            // Cleared before the receiver comes back, so handlers run by the replay can start a
            // new login.
            setLoginRunning(false);
            // Undoes the unregister in startLoginActivity, so state broadcasts reach this activity
            // again.
            LocalBroadcastManager.getInstance(this).registerReceiver(appStateReceiver, new IntentFilter("ACTION_APP_STATE_CHANGED"));
            // The state changed while login was open, so the screen is rebuilt from the new state
            // and the pending action is dropped rather than run against a state it was not meant
            // for.
            if (lastState != currentState)
            {
                Log.d("MainActivity", "*bw* resumeHelperProcess: changing states from = " + lastState + " to " + currentState);

                remoteMode = false;
                appStateReceiver.onReceive(this, null);
                Application.getInstance().determineAppState();

                setPendingResumeAction(0);
                return;
            }
        }
        
        // A non-zero action means a login just completed, so its duration is logged.
        if (pendingResumeAction != 0)
        {
             Log.d("MainActivity", "*bw* LoginActivity took: " + (System.currentTimeMillis() - loginStartTime) + " msec");
        }

        switch (pendingResumeAction)
        {
            // Connect: mark Connected, show the connected screen and restart.
            case 1 :
                goConnected();
                break;

            // Show the connected screen without changing the state.
            case 2 :
                showScreen(ConnectedFragment.class);
                break;

            // Restart discovery: go to Discovering and show the connecting screen.
            case 3 :
                Application.getInstance().transitionTo(Application.AppState.Discovering);
                showScreen(ConnectingFragment.class);
                Application.getInstance().restart();
                break;

            // Go to NotDiscovered and show the connecting screen before restarting.
            case 4 :
                Application.getInstance().transitionTo(Application.AppState.NotDiscovered);
                showScreen(ConnectingFragment.class);
                Application.getInstance().restart();
                break;

            // Show the connected screen and open the update activity; its result is handled in
            // onActivityResult under 101.
            case 5 :
                showScreen(ConnectedFragment.class);
                startActivityForResult(new Intent(this, UpdateActivity.class),
                        101); // REQUEST_CODE_UPDATE
                break;

            // Login aborted: from Disconnected the app moves to NoWifi; from any other state
            // nothing changes.
            case 6 :
                Log.d("MainActivity", "*bw* resumeHelperProcess: Login Abort - Current State = " + currentState);
                if (currentState == Application.AppState.Disconnected)
                {
                    Log.d("MainActivity", "*bw* resumeHelperProcess: Login Abort - go NoWifi");
                    Application.getInstance().transitionTo(Application.AppState.NoWifi);
                }
                break;

            // Starts login again with the mode of the last login.
            case 7 :
                startLoginActivity(lastLoginMode);
                break;

            default:
                break;
        }

        // Every path that reaches here consumes the action, so it runs at most once.
        setPendingResumeAction(0);
    }

    /**
     * Shows the connecting screen whether or not the activity is resumed; it never defers through
     * pendingStateChange.
     */
    private void handleStateDisconnected(Application.AppState lastState)
    {
        Log.d("MainActivity", "*bw* handleStateDisconnected: " + (remoteMode ? "Remote" : "Local") + ", previous = " + lastState);
        showScreen(ConnectingFragment.class);
    }

    /**
     * While resumed, drops remote mode and shows the connecting screen; while paused, the change
     * is deferred to onResume.
     */
    private void handleStateStarting(Application.AppState lastState)
    {
        Log.d("MainActivity", "*bw* handleStateStarting: " + (remoteMode ? "Remote" : "Local") + ", previous = " + lastState);
        if (resumed)
        {
            remoteMode = false;
            showScreen(ConnectingFragment.class);
        }
        else
        {
            pendingStateChange = true;
        }
    }

    /**
     * Picks local or remote from the network class. Wi-Fi and no network stay local; a known or
     * unknown mobile network goes remote if the user is logged in, by moving to NotDiscovered.
     * Logged-out users on mobile stay local with no screen change.
     */
    private void handleStateDiscovering(Application.AppState lastState)
    {
        Log.d("MainActivity", "*bw* handleStateDiscovering: " + (remoteMode ? "Remote" : "Local") + ", previous = " + lastState);
        if (resumed)
        {
            // Application context is used for the connectivity lookup, so no activity reference is
            // held by the service.
            String netClass = MainActivity.getNetworkClass(getApplicationContext());
            if (netClass.equals("WIFI"))
            {
                // Local
                Log.d( "MainActivity", "*bw* getNetworkClass: Wifi - Try Local" );

                // Discovery restarted from NotDiscovered keeps the not-discovered screen
                if (lastState != Application.AppState.NotDiscovered)
                    showScreen(ConnectingFragment.class);
                // Local discovery always clears remote mode, even when the screen is kept.
                remoteMode = false;
            }
            else if (netClass.equals("-"))
            {
                // No network still tries local discovery, showing the connecting screen.
                Log.d( "MainActivity", "*bw* getNetworkClass: No Network - Try Local" );

                showScreen(ConnectingFragment.class);
                remoteMode = false;
            }
            else if (netClass.equals("?"))
            {
                // A connected network of unknown kind is handled the same way as mobile data.
                Log.d( "MainActivity", "*bw* getNetworkClass: Unknown Mobile Network - Go Remote" );

                // Check for Remote Setting
                remoteMode = LoginActivity.isLoggedIn();

                // NotDiscovered then decides through handleStateNotDiscovered, which re-reads the
                // login state unless told to skip.
                if (remoteMode)
                    Application.getInstance().transitionTo(Application.AppState.NotDiscovered);
            }
            else
            {
                // Remote
                Log.d( "MainActivity", "*bw* getNetworkClass: " + netClass + " Network - Go Remote" );

                // Check for Remote Setting
                remoteMode = LoginActivity.isLoggedIn();

                if (remoteMode)
                    Application.getInstance().transitionTo(Application.AppState.NotDiscovered);
            }
        }
        else
        {
            // Deferred while paused; onResume replays it through a fresh determineAppState.
            pendingStateChange = true;
        }
    }

    /**
     * Shows the connecting screen whether resumed or not.
     */
    private void handleStateConnecting(Application.AppState lastState)
    {
        Log.d("MainActivity", "*bw* gotoStateConnecting: " + (remoteMode ? "Remote" : "Local") + ", previous = " + lastState);
        showScreen(ConnectingFragment.class);
    }

    /**
     * Remote mode connects to the cloud and goes straight to the connected screen. Local mode
     * disconnects the cloud, sends location and time zone, shows the connected screen and then
     * starts login mode 40 once the content view has had its first layout.
     */
    private void handleStateConnected(Application.AppState lastState)
    {
        Log.d("MainActivity", "*bw* handleStateConnected: " + (remoteMode ? "Remote" : "Local") + ", previous = " + lastState);
        if (resumed)
        {
            // remoteMode was set by the discovery handlers before the Connected state was reached.
            if (remoteMode)
            {
                LoginActivity.remoteCloudConnect();
                goConnected();
            }
            else
            {
                // Location and time zone are pushed before the screen change, and that push also
                // runs the auth mismatch check.
                LoginActivity.remoteCloudDisconnect();
                sendLocationAndTimeZone();
                showScreen(ConnectedFragment.class);
                // The listener waits for the content view to be laid out, so login starts only
                // after the connected screen has been drawn.
                connectedView = findViewById(R.id.content);
                if (connectedView != null)
                {
                    layoutListener = new GlobalLayoutListener();
                    connectedView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
                }
                else
                {
                    // Without a content view there is nothing to wait for, so login starts at
                    // once.
                    startLoginActivity(40);
                }
            }
        }
        else
        {
            pendingStateChange = true;
        }
    }

    /**
     * Opens the light setup flow with request code 100; onActivityResult continues from there.
     * This runs whether or not the activity is resumed.
     */
    private void handleStateSetup(Application.AppState lastState)
    {
        Log.d("MainActivity", "*bw* handleStateSetup: " + (remoteMode ? "Remote" : "Local") + ", previous = " + lastState);
        AddLightActivity.start(this, 100); // REQUEST_CODE_INITIAL_SETUP
    }

    /**
     * Only logs; no screen changes for Paused.
     */
    private void handleStatePaused(Application.AppState lastState)
    {
        Log.d("MainActivity", "*bw* handleStatePaused: " + (remoteMode ? "Remote" : "Local") + ", previous = " + lastState);
    }

    /**
     * While resumed, drops the cloud connection and shows the no-Wi-Fi screen; otherwise defers to
     * onResume.
     */
    private void handleStateNoWifi(Application.AppState lastState)
    {
        Log.d("MainActivity", "*bw* handleStateNoWifi: " + (remoteMode ? "Remote" : "Local") + ", previous = " + lastState);
        if (resumed)
        {
            LoginActivity.remoteCloudDisconnect();
            showScreen(ConnectingNoWifiFragment.class);
        }
        else
        {
            pendingStateChange = true;
        }
    }

    /**
     * While resumed, a logged-in user goes remote (restart, then login mode 30); otherwise
     * discovery restarts and the not-discovered screen is shown.
     */
    private void handleStateNotDiscovered(Application.AppState lastState)
    {
        Log.d("MainActivity", "*bw* handleStateNotDiscovered: " + (remoteMode ? "Remote" : "Local") + ", previous = " + lastState);
        if (resumed)
        {
            // The skip flag lasts one call: it keeps the current remoteMode once, then clears.
            if (skipNotDiscoveredLogin)
            {
                skipNotDiscoveredLogin = false;
            }
            else
            {
                remoteMode = LoginActivity.isLoggedIn();
            }
            // For example, a logged-in user with the skip flag unset gets remoteMode true here and
            // goes to login mode 30.
            if (remoteMode)
            {
                Application.getInstance().restart();
                startLoginActivity(30);
            }
            else
            {
                // The transition comes first, then the screen; the Discovering handler, seeing
                // NotDiscovered as the last state, keeps this screen.
                Application.getInstance().transitionTo(Application.AppState.Discovering);
                showScreen(NotDiscoveredFragment.class);
            }
        }
        else
        {
            pendingStateChange = true;
        }
    }

    /**
     * Swaps the main fragment to a new instance of screenClass, refreshes the dashboard, and
     * registers or removes the update receivers depending on whether the app is Connected. For
     * connected and not-discovered screens, it may instead show the trouble link and return
     * without switching.
     */
    private void showScreen(Class<? extends Fragment> screenClass)
    {
        // Stays true when no system info is available, so the trouble link is shown in that case.
        boolean activateHavingTrouble = true;

        // Requests for the current screen are ignored, so a repeated state does not recreate the
        // fragment.
        if (currentScreenClass != null && currentScreenClass.equals(screenClass))
        {
            Log.v("MainActivity", "Already on screen " + screenClass);
        }
        else
        {
            Log.d("MainActivity", "trouble link check");

            // Matched by class name, so only these two screens go through the trouble-link check.
            if (screenClass.getName().equals("us.bridanix.lighting.ui.ConnectedFragment") ||
                    screenClass.getName().equals("us.bridanix.lighting.ui.NotDiscoveredFragment"))
                {
                DeviceInfo info = Application.getInstance().getClient().getSystemInfo();
                if (info != null)
                {
                    long fwVersionLong = info.getFirmwareVersionNumber();
                    Log.d("MainActivity", "trouble link check: fwVersionLong=" + fwVersionLong + " ENABLE_SAMI=" + MainActivity.remoteMode);

                    // The link stays active only in remote mode with a firmware number between 1
                    // and 20101. For example, remote mode with 20101 keeps it active, while 20102,
                    // 0 or local mode turn it off.
                    if (!remoteMode || (fwVersionLong <= 0) || (fwVersionLong >= 20102))
                        activateHavingTrouble = false;
                }

                Log.d("MainActivity", "trouble link check: activateHavingTrouble=" + activateHavingTrouble);

                // When the link is shown, the method returns before the fragment changes, so
                // currentScreenClass keeps its old value and a later call for the same screen runs
                // this check again.
                if (activateHavingTrouble)
                {
                    // Assumes the layout holds this view; the click opens the URL from resources
                    // in a browser.
                    View troubleLink = findViewById(R.id.having_trouble_connecting_link);
                    troubleLink.setVisibility(View.VISIBLE);

                    troubleLink.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            String webUrl = getString(R.string.having_trouble_connecting_url);
                            Uri webAddress = Uri.parse(webUrl);
                            Intent browser = new Intent(Intent.ACTION_VIEW, webAddress);
                            startActivity(browser);
                        }
                    });

                    return;
                }
            }

            // Recorded before instantiation, so it is set even if creating the fragment fails
            // below.
            currentScreenClass = screenClass;
            Log.i("MainActivity", "Changing screen to " + screenClass);
            Fragment screen;
            try
            {
                // Reflection needs a public no-argument constructor on each screen fragment;
                // either exception leaves the old fragment in place.
                screen = screenClass.newInstance();
            }
            catch (InstantiationException e)
            {
                Log.e("MainActivity", "Could not instantiate fragment " + screenClass, e);
                return;
            }
            catch (IllegalAccessException e)
            {
                Log.e("MainActivity", "Could not create fragment " + screenClass, e);
                return;
            }

            // replace discards whatever fragment was in R.id.content.
            getSupportFragmentManager().beginTransaction().replace(R.id.content, screen).commit();
            // Re-evaluated here because dashboard visibility depends on the app state as well as
            // the screen size.
            updateDashboardVisibility(getResources().getConfiguration());

            // While Connected, the activity listens for system info and update-screen visibility,
            // then runs the system info check once at once so a ready update can be offered
            // straight away.
            if (Application.getInstance().getAppState() == Application.AppState.Connected)
            {
                LocalBroadcastManager.getInstance(this).registerReceiver(
                        systemInfoReceiver,
                        new IntentFilter("ACTION_SYSTEM_INFO_CHANGED"));
                LocalBroadcastManager.getInstance(this).registerReceiver(
                        updateScreenVisibleReceiver,
                        new IntentFilter("ACTION_UPDATE_VISIBLE"));

                // An empty ClientIntent carries no "Remote Setup" extra, so this call reads
                // remoteSetup as false and follows the daily throttle.
                systemInfoReceiver.onClientIntent(this, new Client.ClientIntent());
            }
            else
            {
                // Outside Connected, these receivers and any update or help dialogs are removed,
                // the same teardown as releaseResources.
                LocalBroadcastManager.getInstance(this).unregisterReceiver(systemInfoReceiver);
                LocalBroadcastManager.getInstance(this).unregisterReceiver(updateScreenVisibleReceiver);
                updateScreenVisible = false;
                if (updateAlertDialog != null)
                {
                    updateAlertDialog.dismiss();
                    updateAlertDialog = null;
                }
                DialogHelper.dismissAllDialogs(this);
                Fragment helpFragment = getSupportFragmentManager().findFragmentByTag("fragment_help");
                if (helpFragment instanceof android.support.v4.app.DialogFragment)
                    ((android.support.v4.app.DialogFragment)helpFragment).dismissAllowingStateLoss();
            }
        }
    }

    /**
     * On each system info change, offers a firmware update when shouldShowUpdateAlert allows it.
     * Yes opens the update screen and records the time, "tomorrow" only records the time, and No
     * records nothing, so the alert can return on the next change.
     */
    public Client.IntentReceiver systemInfoReceiver = new Client.IntentReceiver()
    {
        @Override
        public void onClientIntent(Context context, Client.ClientIntent clientIntent)
        {
            Application application = Application.getInstance();
            Client client = application.getClient();
            DeviceInfo systemInfo = client.getSystemInfo();
            // Reads the client's current system info instead of the intent, which is why
            // showScreen can pass an empty intent.
            final UpdateState updateState = systemInfo.getUpdateState();

            boolean remoteSetup = false;
            // A null intent is treated as no remote setup.
            if (clientIntent != null)
                remoteSetup = clientIntent.getBooleanExtra("Remote Setup", false);
            Log.d("MainActivity", "*bw* mSystemInfoChangedReceiver: remote setup = " + remoteSetup + ", update state = " + updateState);

            if (shouldShowUpdateAlert(updateState, remoteSetup))
            {
                String message = String.format(
                        getString(R.string.ra_update_alert_message_version),
                        updateState.getUpdateVersion());

                // The remote part of the message is added only when LoginActivity reports that
                // setup is needed.
                message += LoginActivity.needsSetup() ?
                        getString(R.string.ra_update_alert_message_remote) : "";
                message += getString(R.string.ra_update_alert_message_install);

                AlertDialog.Builder builder = DialogHelper.createDialog(
                        getString(R.string.update_alert_title), message, MainActivity.this);
                // Starts the update with request code 101 and records the time, so this version is
                // not offered again for a day unless the update succeeds and clears the times.
                builder.setPositiveButton(R.string.alert_yes, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        startActivityForResult(new Intent(MainActivity.this, UpdateActivity.class),
                                101); // REQUEST_CODE_UPDATE
                        // Stored per update version, so a newer version is not affected.
                        saveUpdateTime(updateState);
                        updateAlertDialog = null;
                    }
                });
                // No stores nothing, so the same version can be offered again on the next system
                // info change.
                builder.setNegativeButton(R.string.alert_no, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        updateAlertDialog = null;
                    }
                });
                // The "tomorrow" choice starts the 24-hour quiet period without opening the update
                // screen.
                builder.setNeutralButton(R.string.ra_dialog_choice_tomorrow, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        saveUpdateTime(updateState);
                        updateAlertDialog = null;
                    }
                });
                // Back or outside-tap dismissal only clears the reference, like No.
                builder.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        updateAlertDialog = null;
                    }
                });
                // Stored so shouldShowUpdateAlert can see that an alert is already on screen.
                updateAlertDialog = DialogHelper.showDialog(builder, MainActivity.this);
            }
        }
    };

    /**
     * Wipes every per-version "asked" time; it is called after a successful update.
     */
    private void clearUpdateTimes()
    {
        SharedPreferences prefs = getSharedPreferences("last_update.prefs", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.clear();
        editor.commit();
    }

    /**
     * Keyed by the update version string with the current time in milliseconds.
     */
    private void saveUpdateTime(UpdateState updateState)
    {
        SharedPreferences prefs = getSharedPreferences("last_update.prefs", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(updateState.getUpdateVersion(), System.currentTimeMillis());
        editor.commit();
    }

    /**
     * Checks run in this order: the update must be Ready, the update screen hidden and no alert
     * showing; then remote setup always allows it, and otherwise at least 24 hours must have
     * passed since the version was last deferred.
     */
    private boolean shouldShowUpdateAlert(UpdateState updateState, boolean remoteSetup)
    {
        boolean showAlert = false;

        if (updateState.getStatus() != UpdateState.UpdateStatus.Ready)
            Log.v("MainActivity", "No update alert: status is " + updateState.getStatus());
        else if (updateScreenVisible)
            Log.v("MainActivity", "No update alert: update screen is visible to user");
        else if (updateAlertDialog != null)
            Log.v("MainActivity", "No update alert: update alert is visible to user");
        else if (remoteSetup)
        {
            Log.d("MainActivity", "*bw* Showing update alert due to Remote Setup");
            showAlert = true;
        }
        else
        {
            SharedPreferences prefs = getSharedPreferences("last_update.prefs", MODE_PRIVATE);
            // 24 × 60 × 60 × 1000 = 86,400,000 ms. A version never deferred reads 0, giving a
            // threshold of 86,400,000, which the current time always passes. One deferred at time
            // T is held back until the time passes T + 86,400,000.
            long ignoredTime = prefs.getLong(updateState.getUpdateVersion(), 0) +
                    (24 /*HOURS*/ * 60 /*MINUTES*/ * 60 /*SECONDS*/ * 1000 /*MILLISECONDS*/);
            // Strictly greater, so exactly 24 hours is still within the quiet period.
            if (System.currentTimeMillis() > ignoredTime)
            {
                Log.i("MainActivity", "Showing update alert!");
                showAlert = true;
            }
            else
            {
                Log.v("MainActivity", "No update alert: update was ignored by user within last day");
            }
        }

        return showAlert;
    }

    /**
     * Only acts in local mode when the hub refresh token is the empty string. It then returns
     * true, except when the current and stored user IDs differ and there have been fewer than 6
     * failures, which returns false. The dialog appears only when the IDs differ and the failure
     * count is at least 6.
     */
    private boolean checkAuthMismatch()
        {
        boolean isMismatch = false;

        String remoteToken = SystemPropertyUtils.getHubRefreshToken();
        // A null token is excluded before equals is called.
        if ((remoteMode == false) && ((remoteToken != null) && (remoteToken.equals(""))))
        {
            String currentId = LoginActivity.getCurrentUserId();

            String storedId = LoginActivity.getStoredUserId();

            // For example, different IDs with 3 failures return false and show nothing; different
            // IDs with 6 failures show the dialog and return true; matching IDs return true with
            // no dialog.
            if (!currentId.equals(storedId))
            {
                // Only show the dialog after 6 failures
                if (LoginActivity.getFailureCount() < 6)
                {
                    return isMismatch;
                }
                // Both buttons only dismiss; the dialog is informational.
                AlertDialog.Builder builder = DialogHelper.createDialog(R.string.ra_dialog_ttl_hub_authorization_problem, R.string.ra_dialog_hub_needs_auth_mismatch, this);
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                    }
                });
                DialogHelper.showDialog(builder, this);
            }
            // Reached for both matching and mismatching IDs once the count limit is met.
            isMismatch = true;
        }
        return isMismatch;
    }

    /**
     * Fills in the hub's location and time zone from the phone only where the hub has none,
     * meaning a 0,0 location or a zero offset, and pushes them together in one property list
     * before checking for an auth mismatch.
     */
    private void sendLocationAndTimeZone()
    {
        Application application = (Application)getApplication();
        PropertyList properties = new PropertyList();

        Property locationProperty = application.getClient().getSystemProperties().getProperty(SystemPropertyKeys.location.getKey());
        // The location is only considered when stored as a JSON object; any other type skips it.
        if (locationProperty != null && locationProperty.getValue() instanceof JSONObject)
        {
            try
            {
                DmsLocation location = new DmsLocation(locationProperty.asJsonObject());
                // Both coordinates must be exactly 0.0 to count as unset; a real position is never
                // overwritten.
                if (location.getLatitude() == 0.0 && location.getLongitude() == 0.0)
                {
                    LocationManager locationManager = (LocationManager)getSystemService(LOCATION_SERVICE);
                    Location lastKnownLocation =
                            locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    // Uses the last position cached by the network provider without starting a new
                    // fix, so it may be missing, in which case only a warning is logged.
                    if (lastKnownLocation != null)
                    {
                        location.setLatitude(lastKnownLocation.getLatitude());
                        location.setLongitude(lastKnownLocation.getLongitude());
                        properties.putProperty(new Property(SystemPropertyKeys.location, location));
                    }
                    else
                    {
                        Log.w("MainActivity", "Could not get system location: no last known location");
                    }
                }
            }
            catch (JSONException e)
            {
                Log.e("MainActivity", "Could not get system location", e);
            }
        }

        Property timeZoneProperty = application.getClient().getSystemProperties().getProperty(SystemPropertyKeys.timeZone.getKey());
        // Only a numeric time zone value is considered, and only zero is replaced.
        if (timeZoneProperty != null && timeZoneProperty.getValue() instanceof Number)
        {
            if (timeZoneProperty.asInt() == 0)
            {
                // Raw offset in milliseconds turned into seconds, without daylight saving. For
                // example, UTC-5 gives -18,000,000 ms, which becomes -18,000.
                int timeZoneOffsetSec = TimeZone.getDefault().getRawOffset() / 1000;
                properties.putProperty(new Property(SystemPropertyKeys.timeZone, timeZoneOffsetSec));
            }
        }

        // Pushed even when empty, for example when neither value needed filling.
        SystemPropertyUtils.pushProperties(properties);

        // Its result is not used here; the check runs for its dialog.
        checkAuthMismatch();
    }

    /**
     * Keeps a single watcher active; it is set on start and cleared by the watcher's exit or by
     * the dialog's OK or cancel.
     */
    private boolean firehoseErrorRunning = false;

    /**
     * Starts a background watch that shows the "cloud not responding" dialog if the connection
     * state stays at 10 for 2 seconds. Returns true if a new watch was started and false if one
     * was already active; the argument is not read.
     */
    public boolean startFirehoseErrorWatch(boolean value)
    {
        boolean starting = !firehoseErrorRunning;

        // While a watch is running or its dialog is open, further calls start nothing.
        if (!firehoseErrorRunning)
        {
            firehoseErrorRunning = true;
            Thread firehoseErrorThread = new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    Log.d("MainActivity", "*bw* firehoseErrorThread: " + (Thread.currentThread() == Looper.getMainLooper().getThread() ? "UI" : "non-UI") + ", " + this);
                    // Background priority, so the polling loop does not compete with the UI
                    // thread.
                    Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

                    // Watch the connection state for 2 seconds
                    long startTime = System.currentTimeMillis();
                    // Polls every 10 ms, up to about 200 checks over the 2 seconds.
                    while ((System.currentTimeMillis() - startTime) < 2000)
                    {
                        // Any value other than 10 ends the watch at once and clears the flag, so
                        // the dialog is shown only if the state stays at 10 for the whole window.
                        if (ErrorManager.getInstance().getConnectionState(MainActivity.this) != 10)
                        {
                            Log.d("MainActivity", "*bw* firehoseErrorThread: Exiting - have internet -or- no connection");
                            firehoseErrorRunning = false;
                            return;
                        }
                        SystemClock.sleep(10);
                    }

                    // The cloud connection is dropped before the dialog appears, and dismissing
                    // the dialog reconnects it.
                    LoginActivity.remoteCloudDisconnect();

                    // Dialogs must be built on the UI thread, so this step is posted there from
                    // the watcher thread.
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            AlertDialog.Builder builder = DialogHelper.createDialog(R.string.ra_dialog_ttl_artik_cloud_not_responding, R.string.ra_dialog_artik_cloud_not_responding, MainActivity.this);
                            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    LoginActivity.remoteCloudConnect();
                                    firehoseErrorRunning = false;
                                }
                            });
                            builder.setOnCancelListener(new DialogInterface.OnCancelListener()
                            {
                                @Override
                                public void onCancel(DialogInterface dialog)
                                {
                                    LoginActivity.remoteCloudConnect();
                                    firehoseErrorRunning = false;
                                }
                            });
                            // The flag stays set while this dialog is open, so no second watch
                            // starts until the user dismisses it.
                            connectionErrorDialog = DialogHelper.showDialog(builder, MainActivity.this);
                        }
                    });
                }
            });
            firehoseErrorThread.start();
        }

        return starting;
    }

    /**
     * Dialog from the most recent watch timeout, kept so it can be dismissed from outside.
     */
    private AlertDialog connectionErrorDialog = null;

    /**
     * Passes the stored watch dialog to DialogHelper.dismissDialog; no new dialog is created.
     */
    public void showConnectionErrorDialog()
    {
        DialogHelper.dismissDialog(connectionErrorDialog, this);
    }

    /**
     * Opens LoginActivity in the given mode unless a login is already open, in which case it
     * reports an error screen and returns false. On start, it saves the current state and stops
     * state broadcasts until resumeHelperProcess restores them.
     */
    public boolean startLoginActivity(int loginMode)
    {
        boolean starting = true;

        Log.d("MainActivity", "*bw* startLoginActivity - starting: " + loginMode + ", " + (remoteMode ? "Remote" : "Local") );
        // Removes the layout listener first, so it cannot start a second login.
        detachConnectedView();

        // A second call during login still records its mode, so resume action 7 would use the
        // newer mode.
        if (isLoginRunning())
        {
            ErrorManager.getInstance().showErrorActivity(1300,"LoginActivity Internal Error","Login Reentry Attempted\nLogin Mode = "+loginMode+", Last = "+lastLoginMode,false,this);
            lastLoginMode = loginMode;
            starting = false;
        }
        else
        {
            lastLoginMode = loginMode;
            setLoginRunning(true);

            Application application = Application.getInstance();
            // Compared on return by resumeHelperProcess to see whether the state changed during
            // login.
            setPreviousState(application.getAppState());

            // State changes during login must not move the screen underneath it; the receiver is
            // registered again on resume.
            LocalBroadcastManager.getInstance(this).unregisterReceiver(appStateReceiver);

            // Used only for the duration log on resume.
            loginStartTime = System.currentTimeMillis();

            Intent intent = new Intent(this, LoginActivity.class);
            intent.putExtra("Login_Mode", loginMode);
            startActivity(intent);
        }

        return starting;
    }

    /**
     * Counts remote hub errors: true adds one, false removes one down to 0. A dialog is shown, and
     * true returned, when the count reaches exactly 2, and on every error once it is 5 or more.
     * For example, errors 1, 3 and 4 show nothing, error 2 shows the basic message, and errors 5,
     * 6 and so on show the tech-support message.
     */
    public boolean reportRemoteHubError(boolean value)
    {
        boolean showError = false;
        final int MIN_ERROR_COUNT = 2;

        // A success lowers the count by one, so errors must mostly outnumber successes to reach a
        // dialog.
        if (!value)
        {
            if (remoteHubErrorCount > 0)
            {
                remoteHubErrorCount--;
            }
        }
        else
        {
            // Every reported error broadcasts a zone change, whether or not a dialog follows.
            Application.getInstance().getClient().broadcastZonesChanged();

            remoteHubErrorCount++;
            // Equality, not >=, so counts 3 and 4 pass without a dialog.
            if (remoteHubErrorCount == MIN_ERROR_COUNT)
            {
                showError = true;
                showRemoteHubNotRespondingDialog(R.string.ra_dialog_remote_hub_not_responding);
            }
            else if (remoteHubErrorCount >= (MIN_ERROR_COUNT + 3))
            {
                showError = true;
                showRemoteHubNotRespondingDialog(R.string.ra_dialog_remote_hub_not_responding_tech_support);
            }
        }

        return showError;
    }

    /**
     * Shows the basic not-responding dialog without touching the error count.
     */
    public void showRemoteHubError()
    {
        showRemoteHubNotRespondingDialog(R.string.ra_dialog_remote_hub_not_responding);
    }

    /**
     * Both buttons only dismiss; the dialog shows the given message under the fixed "remote hub
     * not responding" title.
     */
    private void showRemoteHubNotRespondingDialog(int messageResId)
    {
        AlertDialog.Builder builder = DialogHelper.createDialog(R.string.ra_dialog_ttl_remote_hub_not_responding, messageResId, this);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
            }
        });
        DialogHelper.showDialog(builder, this);
    }

    /**
     * Local mode only: pushes the saved access and refresh tokens to the hub. Both must be
     * non-null, so if either is missing nothing is sent. Always returns true.
     */
    public boolean restoreTokens()
    {
        if (remoteMode == false)
        {
            PropertyList properties = new PropertyList();
            String accessToken = PreferenceUtils.getString("accessToken", getApplicationContext());
            String refreshToken = PreferenceUtils.getString("refreshToken", getApplicationContext());
            // Both tokens are sent together or not at all.
            if (accessToken != null && refreshToken != null)
            {
                properties.putProperty(new Property(SystemPropertyKeys.samsungUserToken, accessToken));
                properties.putProperty(new Property(SystemPropertyKeys.samsungRefreshToken, refreshToken));

                SystemPropertyUtils.pushProperties(properties);
            }
        }
        return true;
    }

    /**
     * Local mode only; always returns true.
     */
    public boolean clearTokens()
    {
        if (remoteMode == false)
        {
            // accessToken and refreshToken are set to empty strings and then reused as the token
            // values pushed to the hub.
            Client.accessToken = "";
            Client.refreshToken = "";
            // The emptied tokens are stored before being pushed, so the saved copy and the hub get
            // the same values.
            PreferenceUtils.storeTokens(getApplicationContext());

            PropertyList properties = new PropertyList();
            properties.putProperty(new Property(SystemPropertyKeys.samsungUserToken, Client.accessToken));
            properties.putProperty(new Property(SystemPropertyKeys.samsungRefreshToken, Client.refreshToken));
            SystemPropertyUtils.pushProperties(properties);
        }
        return true;
    }

    /**
     * One-shot listener for the first layout of connectedView after a local connect; it starts
     * login mode 40 once the view has a width.
     */
    final class GlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener
    {
        @Override
        public void onGlobalLayout()
        {
            // If detachConnectedView already ran, connectedView is null and this callback only
            // logs.
            if (connectedView != null)
            {
                // Always want to remove the listener!!!
                connectedView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                // Removing the listener above means only this first callback is checked; if the
                // width is still 0 then, this listener never starts a login.
                if (connectedView.getWidth() != 0)
                {
                    if (isLoginRunning())
                    {
                        Log.d("MainActivity", "*bw* startLoginActivity reentrancy avoided... due to waiting for layout callbacks");
                    }
                    else
                    {
                        startLoginActivity(40);
                    }
                }
            }
            else
            {
                Log.d("MainActivity", "onGlobalLayout called but there's no connected view, odd.");
            }
        }
    }


    /**
     * The dashboard placed beside the main content on tablets, with its title hidden. It is a
     * public static class so the framework can re-create it with its no-argument constructor.
     */
    public static class HomeDashboardFragment extends DashboardFragment
    {
        @Override
        protected boolean isTitleSuppressed()
        {
            return true;
        }
    }
}
