package us.bridanix.lighting.utils;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.Map;

import us.bridanix.lighting.Application;
import us.bridanix.lighting.client.Client;

/**
 * Wrappers over default shared preferences; each always uses the application context and ignores
 * the Context passed in.
 */
public class PreferenceUtils {
    private static final String TAG = PreferenceUtils.class.getSimpleName();
    /**
     * Set once at class load, so Application.getInstance must already be available then.
     */
    private static final Context appContext = Application.getInstance();

    public static String getString2(String key, Context context) {
        return PreferenceManager.getDefaultSharedPreferences(appContext).getString(key, null);
    }

    public static Map<String, ?> getAll2(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(appContext).getAll();
    }

    public static void putInt2(String key, int value, Context context) {
        // commit writes synchronously, so these calls block until saved.
        PreferenceManager.getDefaultSharedPreferences(appContext).edit().putInt(key, value).commit();
    }

    public static void putLong2(String key, long value, Context context) {
        PreferenceManager.getDefaultSharedPreferences(appContext).edit().putLong(key, value).commit();
    }

    public static void putString2(String key, String value, Context context) {
        PreferenceManager.getDefaultSharedPreferences(appContext).edit().putString(key, value).commit();
    }

    public static long getLong2(String key, Context context) {
        // -1 means the key is absent.
        return PreferenceManager.getDefaultSharedPreferences(appContext).getLong(key, -1);
    }

    public static int getInt2(String key, Context context) {
        return PreferenceManager.getDefaultSharedPreferences(appContext).getInt(key, -1);
    }

    // Store authorization tokens locally
    public static void storeTokens(Context context) {
        // Logs only a hash of the value; a null value logs as null.
        Log.d(TAG, "*bw* Storing accessToken: " + HashGenerator.sha1(Client.accessToken));
        // The storage time in seconds is set before saving, so it is stored and kept in memory
        // together.
        Client.tokenTime = System.currentTimeMillis() / 1000;

        putString2("accessToken", Client.accessToken, appContext);
        putString2("refreshToken", Client.refreshToken, appContext);
        putLong2("expiresIn", Client.expiresIn, appContext);
        putLong2("tokenTimeStamp", Client.tokenTime, appContext); // Time of storing, in seconds
    }

    // Recall locally stored authorization tokens
    public static boolean recallTokens(Context context) {
        Client.accessToken = getString2("accessToken", appContext);
        Client.refreshToken = getString2("refreshToken", appContext);
        Client.expiresIn = getLong2("expiresIn", appContext);
        Client.tokenTime = getLong2("tokenTimeStamp", appContext);

        Log.d(TAG, "*bw* Recalled accessToken: " + HashGenerator.sha1(Client.accessToken));

        // Only the first value decides the result; the others may still be null or -1.
        return Client.accessToken != null; // true if an access token was stored
    }
}
