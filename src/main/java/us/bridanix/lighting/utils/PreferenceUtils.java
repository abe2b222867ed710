/*
 * Wraps the app's default SharedPreferences for reading and writing single values, and saves or
 * restores the Client's authorization tokens through it. Every method uses the preferences of the
 * Application instance captured at class load; the Context arguments are not used. Getters return
 * null for a missing string and -1 for a missing number. Writes use commit, so they finish before
 * the call returns.
 */
package us.bridanix.lighting.utils;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.Map;

import us.bridanix.lighting.Application;
import us.bridanix.lighting.client.Client;

public class PreferenceUtils {
    private static final String TAG = PreferenceUtils.class.getSimpleName();
    /**
     * This is read once when the class first loads, so Application.getInstance() must already
     * return the app by then.
     */
    private static final Context appContext = Application.getInstance();

    public static String getString(String key, Context context) {
        return PreferenceManager.getDefaultSharedPreferences(appContext).getString(key, null);
    }

    public static Map<String, ?> getAll(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(appContext).getAll();
    }

    public static void putInt(String key, int value, Context context) {
        PreferenceManager.getDefaultSharedPreferences(appContext).edit().putInt(key, value).commit();
    }

    public static void putLong(String key, long value, Context context) {
        PreferenceManager.getDefaultSharedPreferences(appContext).edit().putLong(key, value).commit();
    }

    public static void putString(String key, String value, Context context) {
        PreferenceManager.getDefaultSharedPreferences(appContext).edit().putString(key, value).commit();
    }

    public static long getLong(String key, Context context) {
        return PreferenceManager.getDefaultSharedPreferences(appContext).getLong(key, -1);
    }

    public static int getInt(String key, Context context) {
        return PreferenceManager.getDefaultSharedPreferences(appContext).getInt(key, -1);
    }

    // Store authorization tokens locally
    public static void storeTokens(Context context) {
        // Logs the SHA-1 digest instead of the token itself; a null token logs as null.
        Log.d(TAG, "*bw* Storing accessToken: " + HashGenerator.sha1(Client.accessToken));
        // Stores whole seconds: for example, 12345 ms becomes 12 s.
        Client.tokenTime = System.currentTimeMillis() / 1000;

        putString("accessToken", Client.accessToken, appContext);
        putString("refreshToken", Client.refreshToken, appContext);
        putLong("expiresIn", Client.expiresIn, appContext);
        putLong("tokenTimeStamp", Client.tokenTime, appContext); // Time of storing, in seconds
    }

    // Recall locally stored authorization tokens
    public static boolean recallTokens(Context context) {
        // Missing entries set the tokens to null and both numbers to -1, replacing whatever Client
        // held. The result depends only on the access token.
        Client.accessToken = getString("accessToken", appContext);
        Client.refreshToken = getString("refreshToken", appContext);
        Client.expiresIn = getLong("expiresIn", appContext);
        Client.tokenTime = getLong("tokenTimeStamp", appContext);

        Log.d(TAG, "*bw* Recalled accessToken: " + HashGenerator.sha1(Client.accessToken));

        return Client.accessToken != null; // true if an access token was stored
    }
}
