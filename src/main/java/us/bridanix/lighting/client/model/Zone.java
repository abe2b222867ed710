/*
 * Models a lighting zone whose state lives in the JSON properties held by IdentifiedModel, keyed
 * by the Property constants and identified by "ZID". Getters read those properties with defaults,
 * and setters write them and log instead of throwing. Most type-dependent answers go through
 * getDeviceType, which folds unrecognized types into Dimmer so callers never see Unknown. Shade
 * and ShadeGroup zones get special handling for their name, power and level.
 */
package us.bridanix.lighting.client.model;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import us.bridanix.lighting.Application;
import us.bridanix.lighting.R;

public class Zone extends IdentifiedModel {

    public enum DeviceType {
        Unknown,
        Dimmer,
        Switch,
        Shade,
        ShadeGroup;

        /**
         * Maps a stored ordinal back to a type, and any index at or past the end falls back to
         * Unknown, so 2 gives Switch and 7 gives Unknown.
         */
        public static DeviceType fromOrdinal(int ordinal) {
            DeviceType[] values = DeviceType.values();
            return ordinal < values.length ? values[ordinal] : Unknown;
        }

        /**
         * Matching is case-sensitive on the constant name, so "Shade" gives Shade, while "shade",
         * "" or null give Unknown.
         */
        public static DeviceType fromName(String name) {
            DeviceType[] values = DeviceType.values();
            for (int i = 0; i < values.length; i++) {
                if (values[i].name().equals(name)) {
                    return values[i];
                }
            }
            return Unknown;
        }
    }

    public static final Property POWER_KEY = new Property("Power", false);

    public static final Property POWER_LEVEL_KEY = new Property("PowerLevel", 100);

    public static final Property DEVICE_TYPE_KEY = new Property("DeviceType", DeviceType.Dimmer.ordinal());

    public static final Property RAMP_RATE_KEY = new Property("RampRate", 0);

    public Zone() {
        super();
    }

    public Zone(int zoneId) {
        super(zoneId);
    }

    public Zone(JSONObject object) {
        super(object);
    }

    /**
     * Copies the zone by serialising it with toString and parsing the text into a new JSONObject,
     * so the copy holds its own JSON. It returns null for a null source or when the text cannot be
     * parsed.
     */
    public static Zone deepCopy(Zone srcZone) {
        if (null != srcZone) {
            try {
                return new Zone(new JSONObject(srcZone.toString()));
            } catch (JSONException e) {
                Log.e("Zone", "Could not deep-copy zone", e);
            }
        }
        return null;
    }

    @Override
    protected String identifierKey() {
        return "ZID";
    }

    /**
     * Reads the type as a name string, and a missing key yields "" and so Unknown. For example, a
     * zone with no DeviceType property resolves to Unknown, or to Dimmer when forceSupportedValues
     * is true.
     */
    public DeviceType resolveDeviceType(boolean forceSupportedValues) {
        String typeName = getProperties().optString(DEVICE_TYPE_KEY.getKey(), "");
        DeviceType type = DeviceType.fromName(typeName);
        if(forceSupportedValues && type==DeviceType.Unknown) {
            // Unknown types are treated as dimmers when only supported values are wanted
            type=DeviceType.Dimmer;
        }
        return type;
    }

    public void setPowerLevel(int powerLevel) {
        try {
            getProperties().put(POWER_LEVEL_KEY.getKey(), powerLevel);
        } catch (JSONException e) {
            Log.e("Zone", "Could not set power level on zone", e);
        }
    }

    public void setPower(boolean on) {
        try {
            getProperties().put(POWER_KEY.getKey(), on);
        }
        catch (JSONException e) {
            Log.e("Zone", "Could not set power on zone", e);
        }
    }

    @Override
    public String getDisplayName() {
        String name = getName();
        // Only a shade-type zone named exactly "shades" gets the localized all-shades label; a
        // dimmer with that name keeps its raw name.
        if ((getDeviceType() == DeviceType.Shade || getDeviceType() == DeviceType.ShadeGroup) && name.equals("shades")) {
            return Application.getInstance().getResources().getString(R.string.all_shades);
        }
        return name;
    }

    @Override
    public boolean isEnabled() {
        // The "shades" group is disabled.
        String name = getName();
        return !name.equals("shades");
    }

    public int getZoneId() {
        return getId();
    }

    public DeviceType getDeviceType() {
        return resolveDeviceType(true);
    }

    public boolean isPowerOn() {
        // Shades always report as powered on
        return getDeviceType() == DeviceType.Shade || getDeviceType() == DeviceType.ShadeGroup
                ? true
                : getProperties().optBoolean(POWER_KEY.getKey(), POWER_KEY.asBoolean());
    }

    public int getPowerLevel() {
        return getProperties().optInt(POWER_LEVEL_KEY.getKey(), POWER_LEVEL_KEY.asInt());
    }

    /**
     * Shade-type zones report a stored level of 1 as 0, so a shade at 1 gives 0 while a dimmer at
     * 1 gives 1. A missing level gives the default 100.
     */
    public int getEffectivePowerLevel() {
        int level = getPowerLevel();
        if ((getDeviceType() == DeviceType.Shade || getDeviceType() == DeviceType.ShadeGroup) && (level == 1)) {
            return 0;
        }

        return level;
    }

    /**
     * Switch is the only type reported as not dimmable, since getDeviceType never returns Unknown.
     */
    public boolean isDimmable() {
        DeviceType deviceType = getDeviceType();
        return deviceType == DeviceType.Dimmer || deviceType == DeviceType.Shade || deviceType == DeviceType.ShadeGroup;
    }

}
