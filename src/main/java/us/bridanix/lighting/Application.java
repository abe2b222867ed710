/*
 * Runs as the app's process-wide Android Application, holding the single Client and driving a
 * connection state machine for the lighting hub. Network changes and client connection broadcasts
 * feed determineAppState and transitionTo. These set the appState field at once and post
 * ACTION_APP_STATE_CHANGED through LocalBroadcastManager, after which appStateReceiver does each
 * state's side work, such as registering client receivers, starting discovery or tearing down.
 * Discovery first tries the host remembered for the current Wi-Fi SSID, then polls discoverDevices
 * until a result arrives or the timeout moves the app to NotDiscovered. It also keeps a
 * most-recently-used list of run scenes in shared preferences and can redirect logcat to external
 * storage.
 */
package us.bridanix.lighting;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.ref.WeakReference;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import us.bridanix.lighting.client.Client;
import us.bridanix.lighting.client.Client.ClientIntent;
import us.bridanix.lighting.client.Client.ConnectionState;
import us.bridanix.lighting.client.Client.IntentReceiver;
import us.bridanix.lighting.client.HubController;
import us.bridanix.lighting.client.model.Property;
import us.bridanix.lighting.client.model.SystemPropertyKeys;
import us.bridanix.lighting.utils.AppConfiguration;
import us.bridanix.lighting.utils.FormatUtils;
import us.bridanix.lighting.utils.PreferenceUtils;

public class Application extends android.app.Application {

	static final String TAG = "Application";

	// lib
	static {
		// The native library is loaded once when the class is initialized; a failure is only
		// logged and not rethrown, so class initialization and onCreate go on.
		try {
			Log.i(TAG, "Loading json-client");
			System.loadLibrary("json-client");
			Log.v(TAG, "Loaded json-client");
		} catch (UnsatisfiedLinkError ule) {
			Log.e(TAG, "Could not load json-client", ule);
		}
	}

	/**
	 * Ordinals of these constants travel in the "state" and "previous" extras of
	 * ACTION_APP_STATE_CHANGED, so reordering them changes what receivers decode.
	 */
	public enum AppState {
		Disconnected, Starting, Discovering, Connecting, Connected, Setup, Paused, NotDiscovered, NoWifi;
		/**
		 * Maps an ordinal from an intent extra back to a constant; a value at or past the constant
		 * count, such as 9, gives Disconnected instead of throwing.
		 */
		public static AppState fromOrdinal(int v) {
			if (v < AppState.values().length) {
				return AppState.values()[v];
			} else {
				return Disconnected;
			}
		}
	};

	// ************************************************************************
	// Instance Fields
	// ************************************************************************

	public static int discoveryTimeout = 3000;
	/**
	 * Milliseconds passed to connectTo when reconnect tries the host remembered for the current
	 * SSID; discoveryTimeout, also in milliseconds, bounds how long the polling task waits before
	 * NotDiscovered.
	 */
	public static int connectTimeout = 2500;

	/**
	 * Latest connection state from a client broadcast and the state it came from, both written by
	 * clientStateReceiver.
	 */
	private Client.ConnectionState currentClientState;
	private Client.ConnectionState previousClientState;

	/**
	 * Updated synchronously by transitionTo, while state handlers run later when the queued
	 * broadcast is delivered, so appState can already be ahead of the handler being run.
	 */
	private AppState appState = AppState.Disconnected;
	private AppState previousAppState = AppState.Disconnected;

	/**
	 * Built together with the Application on the main thread, so discoveryTimeoutTask runs on the
	 * main looper.
	 */
	private final Handler handler = new Handler();
	private Client client;
	/**
	 * Scene ids with the most recently promoted first, mirrored as a comma-separated string in the
	 * UserRunScenes preferences.
	 */
	ArrayList<Integer> runScenes = new ArrayList<Integer>();

	private WifiManager.WifiLock wifiLock = null;
	/**
	 * Set by reconnect just before the polling task is posted; the task measures the discovery
	 * timeout from it.
	 */
	private Date lastDiscoveryTime;
	private final long startTime = System.currentTimeMillis();
	/**
	 * Grows by one with every broadcast state change and is sent as _app_state_change_id, so
	 * receiver logs can be matched to a change.
	 */
	private int stateChangeId = 0;

    /**
     * Network identity as the type name plus the SSID for Wi-Fi or the operator name for mobile;
     * comparing it with lastNetwork is how determineAppState detects a network switch.
     */
    private String currentNetwork = "Not Connected";
    private String lastNetwork = "Not Connected";
    /**
     * ConnectivityManager type of the active network, or -1 when none; transitionTo acquires the
     * Wi-Fi lock only while it equals TYPE_WIFI.
     */
    private int networkType = -1;

    /**
     * Relative to the external storage root; setupLogging appends it and then logDirName.
     */
    public static final String appDataPath = File.separator + "Bridanix"
            + File.separator + "RFLC";
    private static final String logDirName = File.separator + "Logs";

    /**
     * Counts client transitions into Disconnected from a different state, across the whole
     * process.
     */
    public static int disconnectCount = 0;

	/**
	 * Registered in onCreate for CONNECTIVITY_ACTION, so every connectivity change reruns the
	 * state decision.
	 */
	private final BroadcastReceiver networkChangeReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			determineAppState();
		}
	};

	/**
	 * Listens only between registerReceivers and unregisterReceivers, which the Starting,
	 * Connecting, Disconnected and NoWifi handlers call.
	 */
	private final BroadcastReceiver clientStateReceiver = new IntentReceiver() {

		@Override
		public void onClientIntent(Context context, ClientIntent intent) {
			final ConnectionState newState = intent.getConnectionState();
			final ConnectionState previousState = intent.getPreviousState();

            currentClientState = newState;
            previousClientState = previousState;

            // Counts only a real change into Disconnected, so a repeated Disconnected broadcast is
            // not counted twice.
            if (currentClientState == ConnectionState.Disconnected) {
                if (currentClientState != previousClientState)
                    disconnectCount++;
            }

			Log.d(TAG, "*bw* mClientStateChangeReceiver: state = " + newState + ", previous = " + previousState);

			if (newState == ConnectionState.Connected) {

				Log.i(TAG,
						"Connected to LCM at location "
								+ getClient().getRemoteHost());
				// A hub without the configured system property, or with it false, sends the app to
				// Setup instead of Connected, and its host is not remembered.
				final Property property = client.getSystemProperties().getProperty(
						SystemPropertyKeys.configured.getKey());

				if (property == null || !property.asBoolean()) {
					transitionTo(AppState.Setup);
				} else {
					saveLastKnownClient(getClient().getRemoteHost());
					transitionTo(AppState.Connected);
				}

			} else if (previousState == ConnectionState.Connected
					|| previousState == ConnectionState.ConnectedNoData) {
				// Losing a connection from an active state drops to Disconnected and reruns
				// determineAppState, which moves straight on to Starting if the network is up;
				// from Paused it only drops to Disconnected and waits.
				switch (getAppState()) {
				case Connecting:
				case Connected:
				case Setup:
					// disconnect happened
					transitionTo(AppState.Disconnected);
					determineAppState();
					break;
				case Paused:
					transitionTo(AppState.Disconnected);
					break;
				default:
					break;
				}
			} else if (previousState == ConnectionState.Connecting) {

				// A failed connect attempt forgets the host saved for this SSID, so the next
				// reconnect skips it and relies on discovery, then restarts the cycle.
				switch (newState) {
				case Disconnected:
					forgetLastKnownClient();
					transitionTo(AppState.Disconnected);
					determineAppState();
					break;
				default:
					break;
				}
			}

		}
	};

	/**
	 * Only a positive result is handled: it stops the polling task so it neither rediscovers nor
	 * times out, then connects with a 5000 ms timeout, using port 2112 when the extra is absent.
	 */
	private final BroadcastReceiver discoveryReceiver = new IntentReceiver() {

		@Override
		public void onClientIntent(Context context, ClientIntent intent) {
			if (intent.getBooleanExtra("result", false)) {
				final String host = intent.getStringExtra("host");
				final int port = intent.getIntExtra("port", 2112);
				handler.removeCallbacks(discoveryTimeoutTask);
				getClient().connectTo(host, port, 5000);
			}
		}
	};

	/**
	 * Does each state's side work when the broadcast from transitionTo arrives; registered in
	 * onCreate for the whole lifetime of the app.
	 */
	private final StateChangeReceiver appStateReceiver = new StateChangeReceiver() {
		@Override
		protected void onDisconnected(AppState previous) {
			super.onDisconnected(previous);
			cancelDiscoveryTimeout();
			// unregisterReceivers also calls client.disconnectClient, so entering Disconnected
			// always drops the client connection.
			unregisterReceivers();
			sendFinishModals();
		}

		@Override
		protected void onStarting(AppState previous) {
			super.onStarting(previous);
			// Receivers go up before determineAppState, whose move to Discovering leads to connect
			// and discovery broadcasts they must catch.
			registerReceivers();
			determineAppState();
		}

		@Override
		protected void onDiscovering(AppState previous) {
			super.onDiscovering(previous);
			// Entering Discovering starts the remembered-host attempt and the polling task.
			reconnect();
		}

		@Override
		protected void onConnecting(AppState previous) {
			super.onConnecting(previous);
			// Coming straight from Disconnected means receivers were torn down there, so they are
			// put back before the connection proceeds.
			if (previous == AppState.Disconnected) {
				registerReceivers();
			}
			cancelDiscoveryTimeout();
		}

		@Override
		protected void onConnected(AppState previous) {
			super.onConnected(previous);
			cancelDiscoveryTimeout();
			// Scenes are loaded only once connected, because loadRunScenes checks each id against
			// the client's scenes.
			loadRunScenes();
		}

		@Override
		protected void onSetup(AppState previous) {
			super.onSetup(previous);
			cancelDiscoveryTimeout();
		}

		@Override
		protected void onPaused(AppState previous) {
			super.onPaused(previous);
		}

		@Override
		protected void onNoWifi(AppState previous) {
			super.onNoWifi(previous);
			cancelDiscoveryTimeout();
			unregisterReceivers();
			sendFinishModals();
		}

	};

	/**
	 * Once posted by reconnect, runs every second and reposts itself until cancelDiscoveryTimeout
	 * removes it. Each run asks for discovery while the client is Disconnected. It moves to
	 * NotDiscovered once more than discoveryTimeout ms have passed since lastDiscoveryTime; with
	 * 3000 ms and runs about a second apart, that is the run near the three- or four-second mark.
	 * Later runs call transitionTo(NotDiscovered) again, which returns at once because the state
	 * is unchanged.
	 */
	private final Runnable discoveryTimeoutTask = new Runnable() {
        public void run() {
            if (client.getConnectionState() == ConnectionState.Disconnected) {
                client.discoverDevices();
            }

            // timeout will be true if no hubs are found in x seconds
            long timeDelta = Math.abs((new Date().getTime() - lastDiscoveryTime.getTime()));
            boolean timeout = timeDelta > discoveryTimeout;
            if (timeout) {
                transitionTo(AppState.NotDiscovered);
            }
            handler.postDelayed(this, 1000);
        }
    };

	// ************************************************************************
	// External API
	// ************************************************************************

	public static Application getInstance() {
		// Valid only from onCreate until onTerminate; before and after, instance is null and this
		// throws NullPointerException.
		return instance.get();
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Published first, since StateChangeReceiver.onReceive reads getInstance for default
		// extras.
		Application.instance = new WeakReference<Application>(this);
		client = new Client(this);
		HubController.getInstance().setClient(client);

		// Registered before the first transitionTo so the initial Disconnected broadcast reaches
		// the handlers.
		LocalBroadcastManager.getInstance(this).registerReceiver(appStateReceiver,
				new IntentFilter("ACTION_APP_STATE_CHANGED"));

		// Created once here; only transitionTo acquires and releases it.
		wifiLock = ((WifiManager) getSystemService(Context.WIFI_SERVICE))
				.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, getClass()
						.getSimpleName());

		// appState starts as Disconnected, so forcing Starting first makes the next call a real
		// change instead of an ignored repeat, and the Disconnected broadcast runs the teardown
		// handler.
		setAppState(AppState.Starting);
		transitionTo(AppState.Disconnected);
		
		// Registered after the state is set, so determineAppState begins from Disconnected and
		// steps to Starting.
		registerReceiver(networkChangeReceiver, new IntentFilter(
				ConnectivityManager.CONNECTIVITY_ACTION));
			    			    
	}

	@Override
	public void onTerminate() {
		super.onTerminate();

		unregisterReceiver(networkChangeReceiver);
		
		// Sent while appStateReceiver is still registered, since it is removed only afterwards.
		transitionTo(AppState.Disconnected);
		instance = null;

		LocalBroadcastManager.getInstance(this).unregisterReceiver(appStateReceiver);
	}

	/**
	 * A request for the current state does nothing and sends no broadcast. Otherwise it holds the
	 * high-performance Wi-Fi lock in states that talk to the hub (only on Wi-Fi), releases it in
	 * idle states, records the previous state, and posts ACTION_APP_STATE_CHANGED with both
	 * ordinals and a running id. The field changes now; handlers run when the broadcast is
	 * delivered.
	 */
	public void transitionTo(final AppState newState) {
		if (newState == appState) {
			return;
		}
		switch (newState) {
		case Disconnected:
		case Starting:
		case NoWifi:
			// isHeld is checked so release is only called on a held lock.
			if (wifiLock != null && wifiLock.isHeld()) {
				Log.i(TAG, "Releasing wifi high-performance lock");
				wifiLock.release();
			}
			break;

		case Discovering:
		case Connecting:
		case Connected:
		case Setup:
		case Paused:
		case NotDiscovered:
			// Acquire is skipped when the lock is already held or the active network is not Wi-Fi.
			if (wifiLock != null && !wifiLock.isHeld() && networkType == ConnectivityManager.TYPE_WIFI) {
				Log.i(TAG, "Acquiring wifi high-performance lock");
				wifiLock.acquire();
			}
			break;
		}

		final AppState prevState = appState;
		previousAppState = appState;
		setAppState(newState);

		Log.i(TAG, String.format("Changing state: %s => %s", prevState.name(),
				appState.name()));
		// Example: going from Discovering to Connected puts state 4, previous 2 and the current
		// id, after which stateChangeId grows by one.
		final Intent intent = new Intent("ACTION_APP_STATE_CHANGED")
				.putExtra("state", appState.ordinal())
				.putExtra("previous", prevState.ordinal())
				.putExtra("_app_state_change_id", stateChangeId++);

        Log.d(TAG, "*bw* Application sendBroadcast - Instance: " + (Thread.currentThread() == Looper.getMainLooper().getThread() ? "UI" : "non-UI") + ", " + this);

		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		Log.i(TAG,
				String.format("Changed state: %s => %s", prevState.name(),
						appState.name()));
	}

	public Client getClient() {
		return client;
	}

	/**
	 * Reads the active network, refreshes currentNetwork and networkType, and picks the next
	 * state. With no network, Paused becomes Disconnected and any other state NoWifi. A different
	 * network than last time, when the last was connected, forces Disconnected and a second pass.
	 * On the same network, Disconnected steps to Starting, Starting to Discovering, and NoWifi to
	 * Disconnected plus another pass; other states stay.
	 */
	public void determineAppState() {
		Log.d(TAG, "*bw* determineAppState - Current State = " + appState);
		final ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(
				Context.CONNECTIVITY_SERVICE);
		final NetworkInfo ni = connectivityManager.getActiveNetworkInfo();

        boolean connected = false;
		if (ni != null && ni.isConnected()) {
            connected = true;
        }

        // Taken before currentNetwork is updated, so the comparison below sees the previous call's
        // value.
        lastNetwork = currentNetwork;

        if (connected) {
            currentNetwork = ni.getTypeName();
            networkType = ni.getType();
            if (networkType == ConnectivityManager.TYPE_WIFI) {
                currentNetwork += "_" + getWifiSsid();
            } else if (networkType == ConnectivityManager.TYPE_MOBILE) {
                currentNetwork += "_" + getOperatorName();
            }
        } else {
            networkType = -1;
            currentNetwork = "Not Connected";
        }

		Log.d(TAG, "*bw* determineAppState: last network = " + lastNetwork + ", current network =  " + currentNetwork);

		if (!connected) {
			Log.w(TAG, "Wifi is not reachable...");
			if (getAppState() == AppState.Paused) {
				transitionTo(AppState.Disconnected);
			} else {
				transitionTo(AppState.NoWifi);
			}
		} else {
			// Example: "WIFI_A" then "WIFI_B" is a switch, while "Not Connected" then "WIFI_A" is
			// not, so coming back online continues from the current state. The recursive call sees
			// equal names and so takes one normal step.
			if (!currentNetwork.equals(lastNetwork) && (!lastNetwork.equals("Not Connected"))) {
				Log.d(TAG, "*bw* Network switch from " + lastNetwork + " to " + currentNetwork + " - must rediscover");
				transitionTo(AppState.Disconnected);
				determineAppState();
				return;
			} else {
				switch (getAppState()) {
				case Disconnected:
					// Each call advances only one step; onStarting calls determineAppState again
					// to reach Discovering.
					transitionTo(AppState.Starting);
					break;
				case Starting:
					transitionTo(AppState.Discovering);
					break;
				case NoWifi:
					transitionTo(AppState.Disconnected);
					determineAppState();
					break;
				default:
					break;
				}
			}
		}
		Log.d(TAG, "*bw* Determined app state. New State = " + appState);

	}

	/**
	 * Returns null when the package lookup fails.
	 */
	public String getAppVersionName() {
		String versionName = null;

		try {
			PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			versionName = packageInfo.versionName;

		} catch (PackageManager.NameNotFoundException nnfe ) {
			Log.e(TAG, "Failed to get app version name", nnfe);
		}

		return versionName;
	}

	/**
	 * Returns the live list, not a copy; changes made through it are not saved until
	 * removeRunScene, promoteRunScene or a mismatching load writes the preferences.
	 */
	public ArrayList<Integer> getRunScenes() {
		return runScenes;
	}

	/**
	 * Writes preferences only when the id was present; Integer.valueOf makes remove match the
	 * value instead of treating id as an index.
	 */
	public void removeRunScene(int id) {
		if (runScenes.remove(Integer.valueOf(id))) {
			saveRunScenes();
		}
	}

	/**
	 * Moves or inserts the id at the front, keeping one copy: [3, 7, 9] with 9 becomes [9, 3, 7],
	 * and with 5 becomes [5, 3, 7, 9].
	 */
	public void promoteRunScene(final int id) {
		runScenes.remove(Integer.valueOf(id));
		runScenes.add(0, Integer.valueOf(id));
		saveRunScenes();
	}

	/**
	 * Sets the field with no broadcast and no Wi-Fi lock change; transitionTo is the path that
	 * notifies receivers.
	 */
	public void setAppState(AppState appState) {
		this.appState = appState;
	}

	public AppState getAppState() {
		return appState;
	}

	public long getStartTime() {
		return startTime;
	}

	/**
	 * Same teardown as the Disconnected handler, but appState is left as it is.
	 */
	public void restart() {
		cancelDiscoveryTimeout();
		unregisterReceivers();

		sendFinishModals();
	}

	/**
	 * Sends an intent that tells all the modals to finish
	 */
	private void sendFinishModals() {
		LocalBroadcastManager.getInstance(this).sendBroadcast(
				new Intent(
						"ACTION_FINISH_MODALS"));
	}

    /**
     * Base for listeners of ACTION_APP_STATE_CHANGED: subclasses override the hooks they need, and
     * the rest do nothing.
     */
    public static class StateChangeReceiver extends BroadcastReceiver {
        protected void onDisconnected(AppState previous) {
        }

        protected void onStarting(AppState previous) {
        }

        protected void onDiscovering(AppState previous) {
        }

        protected void onConnecting(AppState previous) {
        }

        protected void onConnected(AppState previous) {
        }

        protected void onSetup(AppState previous) {
        }

        protected void onPaused(AppState previous) {
        }

        protected void onNoWifi(AppState previous) {
        }

        protected void onNotDiscovered(AppState previous) {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // A null intent is replaced so the extra lookups below fall back to defaults.
            if (intent == null) {
                intent = new Intent();
            }

            // A missing extra defaults to the current app state, which is why getInstance must be
            // set before any broadcast.
            final AppState state = AppState.fromOrdinal(intent.getIntExtra(
                    "state", Application.getInstance().getAppState()
                            .ordinal()));
            final AppState previous = AppState.fromOrdinal(intent
                    .getIntExtra("previous", Application.getInstance()
                            .getAppState().ordinal()));
            // The id prints -1 when the intent has no _app_state_change_id.
            Log.v(TAG, String.format(
                    "Application state changed (id=%d): %s -> %s, class=%s",
                    intent.getIntExtra("_app_state_change_id", -1),
                    previous, state, getClass().getName()));

            switch (state) {
                case Disconnected:
                    onDisconnected(previous);
                    break;
                case Starting:
                    onStarting(previous);
                    break;
                case Discovering:
                    onDiscovering(previous);
                    break;
                case Connecting:
                    onConnecting(previous);
                    break;
                case Connected:
                    onConnected(previous);
                    break;
                case Setup:
                    onSetup(previous);
                    break;
                case Paused:
                    onPaused(previous);
                    break;
                case NotDiscovered:
                    onNotDiscovered(previous);
                    break;
                case NoWifi:
                    onNoWifi(previous);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Reverses in place by swapping from both ends toward the middle; null or one-byte arrays are
     * left as they are.
     */
    private void reverseBytes (byte[] array) {
        if (array != null && array.length > 1) {
            int i = 0, j = array.length - 1;

            while(j > i) {
                byte tmp = array[i];
                array[i] = array[j];
                array[j] = tmp;
                i++;
                j--;
            }
        }
    }

    private int addressToInt(InetAddress in) {
        int intVal = 0;
        if (in != null) {
            ByteBuffer buff = ByteBuffer.allocate(64);
            buff.put(in.getAddress());
            buff.position(0);
            intVal = buff.getInt();
        }
        return intVal;
    }

    /**
     * WifiInfo reports the address as an int whose low byte is the first octet, hence the reversal
     * after the int's four big-endian bytes.
     */
    private InetAddress intToAddress(int intVal) {
        InetAddress addr = null;
        try {
            // Example: 0x0501A8C0 is written as 05 01 A8 C0 and reversed to C0 A8 01 05, giving
            // 192.168.1.5.
            byte[] rawIpAddress = ByteBuffer.allocate(4).putInt(intVal).array();
            reverseBytes(rawIpAddress);
            addr =  InetAddress.getByAddress(rawIpAddress);
        } catch (UnknownHostException unke) {
            Log.e(TAG, "Could not get convert int to inet address", unke);
        }

        return addr;
    }

    /**
     * Returns null if the name cannot be resolved; a non-numeric host may need a DNS lookup.
     */
    private InetAddress resolveHost(String hostAddress) {
        InetAddress addr = null;
        try {
            addr = InetAddress.getByName(hostAddress);
        } catch (UnknownHostException unke) {
            Log.e(TAG, "Could not get current address", unke);
        }
        return addr;
    }

    /**
     * Finds the interface holding the Wi-Fi address and turns its first non-loopback IPv4 prefix
     * length into a mask; returns null when any step finds nothing or a SocketException occurs.
     */
    private InetAddress getWifiNetmask() {
        try {
            final InetAddress iPAddr = getWifiAddress();
            if (iPAddr != null) {
               final NetworkInterface networkInterface =
                        NetworkInterface.getByInetAddress(iPAddr);
                if (networkInterface != null) {
                    final List<InterfaceAddress> addresses = networkInterface.getInterfaceAddresses();
                    for (InterfaceAddress addr : addresses) {
                        final InetAddress inetAddr = addr.getAddress();
                        if (inetAddr instanceof Inet4Address && !inetAddr.isLoopbackAddress()) {
                            // For prefix 24, 2^24 - 1 is 0x00FFFFFF; intToAddress writes 00 FF FF
                            // FF and reverses it to 255.255.255.0.
                            return intToAddress((int)(Math.pow(2, addr.getNetworkPrefixLength()))-1);
                        }
                    }
                }
            }
        } catch (SocketException se) {
            Log.e(TAG, "Could not get current netmask", se);
        }
        return null;
    }

    /**
     * WifiInfo's int has the first octet in its low byte, which intToAddress undoes.
     */
    private InetAddress getWifiAddress() {
        final WifiManager wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
        if (wifiManager != null) {
            final WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (wifiInfo != null) {
                return intToAddress(wifiInfo.getIpAddress());
            }
        }
        return null;
    }
    
    /**
     * Falls back to an empty string when no Wi-Fi info is available; the SSID is used exactly as
     * returned, both as part of currentNetwork and as the preference key.
     */
    private String getWifiSsid() {
        final WifiManager wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
        if (wifiManager != null) {
            final WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (wifiInfo != null) {
                return wifiInfo.getSSID();
            }
        }
        return "";
    }

    private String getOperatorName() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager.getNetworkOperatorName();
    }

    /**
     * Registers the same receiver objects each time; unregisterReceivers removes them.
     */
    private void registerReceivers() {
		IntentFilter filter = new IntentFilter("ACTION_CLIENT_STATE_CHANGED");
		LocalBroadcastManager.getInstance(this).registerReceiver(clientStateReceiver, filter);
		filter = new IntentFilter("ACTION_DISCOVERY_RESULT");
		LocalBroadcastManager.getInstance(this).registerReceiver(discoveryReceiver, filter);
	}

    /**
     * Also disconnects the client, so every caller drops the hub connection along with the
     * listeners.
     */
    private void unregisterReceivers() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(clientStateReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(discoveryReceiver);
        client.disconnectClient();
    }

    /**
     * Tries the host saved for the current SSID on port 2112 with connectTimeout, and also starts
     * the polling task that asks for discovery. The start time is stamped before posting because
     * the task reads it on its first run.
     */
    private void reconnect() {
		cancelDiscoveryTimeout();
        final String lastHost = getLastKnownHost();
        if (!TextUtils.isEmpty(lastHost)) {
			getClient().connectTo(lastHost, 2112, connectTimeout);
		}
        lastDiscoveryTime = new Date();
        handler.post(discoveryTimeoutTask);
	}

	private void cancelDiscoveryTimeout() {
		handler.removeCallbacks(discoveryTimeoutTask);
	}

	private SharedPreferences getScenePrefs() {
		return getSharedPreferences("UserRunScenes", MODE_PRIVATE);
	}

	/**
	 * Rebuilds the list from the stored comma-separated ids, dropping any id the client has no
	 * scene for; if any were dropped, the trimmed list is saved again. Example: "4,8,15" with no
	 * scene 8 gives [4, 15].
	 */
	private void loadRunScenes() {
		boolean mismatch = false;
		runScenes = new ArrayList<Integer>();
		final String scenes = getScenePrefs().getString("UserRunScenesKey", "");
		if (!TextUtils.isEmpty(scenes)) {
			for (final String sceneId : Arrays.asList(scenes.split(","))) {
				final int id = Integer.parseInt(sceneId);
				if (getClient().getScene(id) != null) {
					runScenes.add(id);
				} else {
					mismatch = true;
				}
			}
			if (mismatch) {
				saveRunScenes();
			}
		}
	}

	/**
	 * apply writes in the background; the in-memory list is what the app uses meanwhile.
	 */
	private void saveRunScenes() {
		final SharedPreferences.Editor editor = getScenePrefs().edit();
		editor.putString("UserRunScenesKey", FormatUtils.join(runScenes, ','));
		editor.apply();
	}

	private SharedPreferences getKnownClientPrefs() {
		return getSharedPreferences("last_known_client", MODE_PRIVATE);
	}

	/**
	 * Entries are keyed by SSID, so only the host for the current network is removed; with no SSID
	 * nothing is done.
	 */
	private void forgetLastKnownClient() {
		final String ssid = getWifiSsid();
		if (!TextUtils.isEmpty(ssid)) {
			final SharedPreferences prefs = getKnownClientPrefs();
			final SharedPreferences.Editor editor = prefs.edit();
			editor.remove(ssid);
			editor.apply();
		}
	}

    /**
     * Remembers the host for this SSID only when it is on the Wi-Fi subnet; any lookup that fails
     * yields 0 and skips saving.
     */
    private void saveLastKnownClient(String host) {
        final String ssid = getWifiSsid();
        long hostAddr = addressToInt(resolveHost(host));
        long wifiAddr = addressToInt(getWifiAddress());
        long mask = addressToInt(getWifiNetmask());

        // store the ssid for future lookup if the host is on the same subnet
        if (!TextUtils.isEmpty(ssid) && hostAddr != 0 && wifiAddr != 0 && mask != 0) {
            if ((hostAddr & mask) == (wifiAddr & mask)) {
                final SharedPreferences prefs = getKnownClientPrefs();
                final SharedPreferences.Editor editor = prefs.edit();
                editor.putString(ssid, host);
                editor.apply();
            }
        }
    }

	/**
	 * Returns null when nothing is saved for the current SSID, which makes reconnect skip the
	 * direct attempt.
	 */
	private String getLastKnownHost() {
		final SharedPreferences prefs = getKnownClientPrefs();
		return prefs.getString(getWifiSsid(), null);
	}

    /**
     * When logging is enabled and external storage is mounted, it moves the last log aside and
     * starts a fresh logcat.txt. It then clears the logcat buffer, starts a logcat process that
     * writes every tag at Debug and above to that file, and logs all preferences; otherwise it
     * only logs why it cannot write.
     */
    public void setupLogging() {
        if (AppConfiguration.isLoggingEnabled()) {
            if (AppConfiguration.isExternalStorageMounted()) {
                // This writes to the SD card
                File appDataDir = new File(Environment.getExternalStorageDirectory() + appDataPath);
                File logDir = new File(appDataDir + logDirName);

                File logFile = new File(logDir, "logcat.txt");
                File previousLog = new File(logDir, "logcat-prev.txt");

                if (logFile.exists()) {
                    // The previous run's log becomes logcat-prev.txt before the new file is
                    // started.
                    if (logFile.renameTo(previousLog))
                        Log.d(TAG, "Created backup log file: " + previousLog.getName());
                    else
                        Log.d(TAG, "Couldn't create a back up copy of " + logFile.getName());

                }

                try {
                    // Opening a PrintWriter creates or empties the file; if the directory does not
                    // exist yet it throws FileNotFoundException, which is only logged, and the
                    // directories are created after this.
                    PrintWriter writer = new PrintWriter(logFile.getAbsoluteFile());
                    writer.close();
                } catch (FileNotFoundException e) {
                    Log.v(TAG, "No previous log file found");
                }

                if (!appDataDir.exists())
                    appDataDir.mkdirs();

                if (!logDir.exists())
                    logDir.mkdirs();

                try{
                    // Clearing first keeps earlier buffered lines out of the new file.
                    Runtime.getRuntime().exec("logcat -c");
                    Runtime.getRuntime().exec(
                            "logcat -v time -f " + logFile + " *:D");
                    // Each preference is logged under the PREF tag, so it lands in the new log
                    // file.
                    for (Map.Entry<String, ?> entry : PreferenceUtils.getAll(this).entrySet()) {
                        Log.d("PREF", entry.getKey() + ": " + entry.getValue().toString());
                    }
                }
                catch (IOException e){
                    e.printStackTrace();
                }
            } else {
                if (AppConfiguration.isExternalStorageAvailable()) {
                    // It is available, but not as writable...
                    Log.d(TAG, "Cannot write to log file.  It is not flagged for writing.");
                } else {
                    Log.d(TAG, "Cannot write to log file.  It is not accessible");
                }
            }
            Log.d(TAG, "App Version: " + getAppVersionName());

        }
    }

	/**
	 * Weak, so the static field does not by itself keep the Application alive; set in onCreate and
	 * cleared in onTerminate.
	 */
	private static WeakReference<Application> instance = null;
}
