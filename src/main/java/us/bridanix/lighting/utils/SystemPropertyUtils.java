package us.bridanix.lighting.utils;

import android.util.Log;

import us.bridanix.lighting.Application;
import us.bridanix.lighting.client.ResponseCallback;
import us.bridanix.lighting.client.command.SetSystemPropertiesCommand;
import us.bridanix.lighting.client.model.Property;
import us.bridanix.lighting.client.model.PropertyList;
import us.bridanix.lighting.client.model.SystemPropertyKeys;
import us.bridanix.lighting.ui.MainActivity;

/**
 * Reads and writes mobile-app properties on the LC7001; in remote mode reads return "SAMI" and
 * setMobileAppData does nothing.
 */
public class SystemPropertyUtils {
    private static final String TAG = SystemPropertyUtils.class.getSimpleName();
    private static final Application app = Application.getInstance();

    // Return mobileAppData (SystemPropertyKeys.mobileAppData) that has been read from LC7001
    public static String getMobileAppData() {
        String mobileAppData = null;

        // Property reads depend on a local connection to the hub.
        if (!MainActivity.remoteMode) {
            Property property = Application.getInstance().getClient().getSystemProperties()
                    .getProperty(SystemPropertyKeys.mobileAppData.getKey());

            if (property != null) { // null reference if LC7001 does not have system property yet, FW upgrade needed
                mobileAppData = property.asString();

                Log.d(TAG, "*bw* getMobileAppData: " + mobileAppData);
            } else {
                Log.d(TAG, "*bw* getMobileAppData property failed - LC7001 FW upgrade needed");
            }
        } else {
            mobileAppData = "SAMI";
        }

        return mobileAppData;
    }

    // Set mobileAppData (SystemPropertyKeys.mobileAppData) in LC7001
    public static void setMobileAppData(String mobileAppData) {
        if (!MainActivity.remoteMode) {
            PropertyList list = new PropertyList();

            // Get mobileAppData (SystemPropertyKeys.mobileAppData) from LC7001
            Property property = app.getClient().getSystemProperties()
                    .getProperty(SystemPropertyKeys.mobileAppData.getKey());

            // Writes only when the hub already holds a String value for this key, so older
            // firmware is never sent an unknown property.
            if (property != null && property.getValue() instanceof String) { // Check if value exists in LC7001
                list.putProperty(new Property(SystemPropertyKeys.mobileAppData, mobileAppData));
                pushProperties(list);
            } else {
                Log.e(TAG, "*bw* setMobileAppData - Missing System Property: " + property);
            }
        }
    }

    public static void pushProperties(PropertyList propertyList) {
        // Empty lists are not sent.
        if (!propertyList.isEmpty()) {
            app.getClient().dispatchCommand(
                    new SetSystemPropertiesCommand(propertyList),
                    new ResponseCallback(MainActivity.getInstance(), TAG));
            Log.d(TAG, "*bw* Update LC7001 System Properties: " + propertyList);
        } else {
            Log.d(TAG, "*bw* Update LC7001 System Properties: List is Empty!");
        }
    }

    // Return the SHA-1 hash of the hubRefreshToken that has been read from LC7001
    public static String getHubRefreshToken() {
        // Only a SHA-1 of the token is returned, never the raw value.
        String hubRefreshToken = null;

        if (!MainActivity.remoteMode) {
            Property property = Application.getInstance().getClient().getSystemProperties()
                    .getProperty(SystemPropertyKeys.samsungRefreshToken.getKey());

            if (property != null) { // null reference if LC7001 does not have system property yet, FW upgrade needed
                hubRefreshToken = HashGenerator.sha1(property.asString());

                Log.d(TAG, "*bw* get hubRefreshToken: " + hubRefreshToken);
            } else {
                Log.d(TAG, "*bw* hubRefreshToken property failed - LC7001 FW upgrade needed");
            }
        } else {
            hubRefreshToken = "SAMI";
        }

        return hubRefreshToken;
    }

    // Return hubUserToken that has been read from LC7001
    public static String getHubUserToken() {
        String hubUserToken = null;

        if (!MainActivity.remoteMode) {
            Property property = Application.getInstance().getClient().getSystemProperties()
                    .getProperty(SystemPropertyKeys.samsungUserToken.getKey());

            if (property != null) { // null reference if LC7001 does not have system property yet, FW upgrade needed
                hubUserToken = property.asString();

                // The value is hashed for the log line only; callers get the raw token.
                Log.d(TAG, "*bw* get hubUserToken: " + HashGenerator.sha1(hubUserToken));
            } else {
                Log.d(TAG, "*bw* hubUserToken property failed - LC7001 FW upgrade needed");
            }
        } else {
            hubUserToken = "SAMI";
        }

        return hubUserToken;
    }
}
