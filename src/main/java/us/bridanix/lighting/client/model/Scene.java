/*
 * Models a scene keyed by "SID", with its settings in the property list and each constant
 * supplying a key and a default. Enum settings are stored as ordinals, the trigger time is stored
 * shifted by the system's effective time zone, and the zones are a live JSON array inside the
 * properties. save passes the scene, its zones and the system properties to a native call on a
 * background thread. It then turns the returned code and property text into a SaveResult and a
 * PropertyList on the main thread.
 */
package us.bridanix.lighting.client.model;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import us.bridanix.lighting.Application;

public class Scene extends IdentifiedModel {
    public static final Property running = new Property("Running", false);
    public static final Property zoneList = new Property("ZoneList", new JSONArray());
    public static final Property triggerTime = new Property("TriggerTime", 0);
    public static final Property triggerType = new Property("TriggerType", TriggerType.REGULAR_TIME.ordinal());
    public static final Property frequency = new Property("Frequency", Frequency.NONE.ordinal());
    public static final Property delta = new Property("Delta", 0);
    public static final Property dayBits = new Property("DayBits", 0);
    public static final Property zoneFadeRate = new Property("RR", 0);
    public static final Property sceneFadeRate = new Property("X_RAMP_RATE", 0);
    public static final Property skip = new Property("Skip", false);

    /**
     * Stored by ordinal, so reordering or inserting constants changes what stored values mean.
     */
    public enum Frequency {
        NONE, ONCE, EVERY_WEEK,;

        /**
         * Indexes past the last constant map to NONE; for example, 5 gives NONE.
         */
        private static Frequency fromIndex(int index) {
            Frequency[] values = values();
            return index < values.length ? values[index] : NONE;
        }
    }

    public enum TriggerType {
        REGULAR_TIME, SUNRISE, SUNSET,;

        private static TriggerType fromIndex(int index) {
            TriggerType[] values = values();
            return index < values.length ? values[index] : REGULAR_TIME;
        }
    }

    public static class DayBits {
        private int bits;

        public DayBits() {
            setBits(0);
        }

        public DayBits(int bits) {
            setBits(bits);
        }

        public void setBits(int bits) {
            // Keeps only the low seven bits, so 0x85 becomes 0x05.
            this.bits = bits & 0x7f;
        }

        public int getBits() {
            return bits;
        }

        /**
         * Takes a mask, not a position: setBit(4, true) turns on the third bit.
         */
        public void setBit(int bit, boolean value) {
            if (value)
                bits |= bit;
            else
                bits &= ~bit;
        }

        public boolean hasBits(int testBits) {
            // True only when every tested bit is set: with bits 5, hasBits(1) is true and
            // hasBits(3) is false, and hasBits(0) is always true.
            return (bits & testBits) == testBits;
        }
    }

    public enum SaveResult {
        Ok, NameEmpty, ZonesEmpty, DaysEmpty, InvalidTriggerTime, SunTimesFetchError, InvalidState,;

        /**
         * Negative or too-large codes give InvalidState, so the -1 that save sets on a parse
         * failure lands there. The constant order must match the codes the native call returns.
         */
        private static SaveResult fromIndex(int index) {
            SaveResult[] values = values();
            return index >= 0 && index < values.length ? values[index] : InvalidState;
        }
    }

    /**
     * Receives result from client through JNI for propertiesForSaving method.
     */
    public interface JniPropertiesReceiver {
        void onResult(int code, String sceneProperties);
    }

    public interface SaveCallback {
        void onSaved(SaveResult error, PropertyList sceneProperties);
    }

    /**
     * Deep-copies by writing the JSON out and parsing it back; returns null for null input or a
     * parse failure.
     */
    public static Scene copy(Scene scene) {
        Scene result = null;
        if (scene != null) {
            try {
                result = new Scene(new JSONObject(scene.toString()));
            } catch (JSONException e) {
                Log.e("Scene", "Could not deep-copy scene", e);
            }
        }
        return result;
    }

    public Scene() {
        super();
    }

    public Scene(int sceneId) {
        super(sceneId);
    }

    public Scene(JSONObject json) {
        super(json);
    }

    @Override
    protected String identifierKey() {
        return "SID";
    }

    private native void propertiesForSaving(JniPropertiesReceiver receiver, String scene, String zones, String system);

    public void setDelta(int value) {
        try {
            getProperties().put(delta.getKey(), value);
        } catch (JSONException e) {
            Log.e("Scene", "Could not set delta to scene", e);
        }
    }

    public void setTriggerTime(long time) {
        // Adds the effective time zone offset before storing, and getTriggerTime subtracts it
        // again. With offset 3600, setting 28800 stores 32400 and reads back as 28800. If the
        // offset property is absent, no shift is applied. The sum is cast to int.
        Property timeZoneOffset = Application.getInstance().getClient().getSystemProperties().getProperty(SystemPropertyKeys.effectiveTimeZone.getKey());

        if (timeZoneOffset != null) {
            time = time + timeZoneOffset.asInt();
        }
        try {
            getProperties().put(triggerTime.getKey(), (int) time);
        } catch (JSONException e) {
            Log.e("Scene", "Could not set name to scene", e);
        }
    }

    public void setDayBits(DayBits days) {
        try {
            getProperties().put(dayBits.getKey(), days.getBits());
        } catch (JSONException e) {
            Log.e("Scene", "Could not set day bits to scene", e);
        }
    }

    public void setFrequency(Frequency value) {
        try {
            getProperties().put(frequency.getKey(), value.ordinal());
        } catch (JSONException e) {
            Log.e("Scene", "Could not set frequency to scene", e);
        }
    }

    public void save(final SaveCallback callback, final List<Zone> zones) {
        new AsyncTask<Void, Void, Void>() {
            String result;
            int code;

            @Override
            protected Void doInBackground(Void... params) {
                // Runs on a worker thread and gathers each zone's JSON into one array for the
                // native call.
                JSONArray zonesPropertyList = new JSONArray();
                for (Zone zone: zones) {
                    zonesPropertyList.put(zone.getJson());
                }
                // onPostExecute reads result and code, so the receiver must run before this call
                // returns. Otherwise code stays 0, which maps to Ok, and the list is empty.
                Scene.this.propertiesForSaving(new JniPropertiesReceiver() {
                    @Override
                    public void onResult(final int resultCode, final String properties) {
                        result = properties;
                        code = resultCode;
                    }
                }, Scene.this.toString(), zonesPropertyList.toString(), Application.getInstance().getClient().getSystemProperties().toString());
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // With no callback, the result text is never parsed. Empty text gives an empty
                // list and keeps the native code. Text that fails to parse gives an empty list and
                // code -1, which maps to InvalidState. As an example of the mapping, code 2 maps
                // to ZonesEmpty.
                if (callback != null) {
                    PropertyList propertyList = new PropertyList();
                    if (!TextUtils.isEmpty(result)) {
                        try {
                            propertyList.putAll(new JSONObject(result));
                        } catch (JSONException ignored) {
                            code = -1;
                        }
                    }
                    callback.onSaved(SaveResult.fromIndex(code), propertyList);
                }
            }
        }.execute();
    }

    public void setTriggerType(TriggerType type) {
        try {
            getProperties().put(triggerType.getKey(), type.ordinal());
        } catch (JSONException e) {
            Log.e("Scene", "Could not set trigger type to scene", e);
        }
    }

    public void setSceneFadeRate(int rate) {
        try {
            getProperties().put(sceneFadeRate.getKey(), rate);
        } catch (JSONException e) {
            Log.e("Scene", "Could not set fade rate to scene", e);
        }
    }

    public int getSceneId() {
        return getId();
    }

    public long getTriggerTime() {
        // Reads the stored value with 0 as the default, then removes the offset that
        // setTriggerTime added.
        long time = getProperties().optLong(triggerTime.getKey(), triggerTime.asInt());

        Property timeZoneOffset = Application.getInstance().getClient().getSystemProperties().getProperty(SystemPropertyKeys.effectiveTimeZone.getKey());
        if (timeZoneOffset != null) {
            return time - timeZoneOffset.asInt();
        }
        return time;
    }

    public Frequency getFrequency() {
        return Frequency.fromIndex(getProperties().optInt(frequency.getKey(), frequency.asInt()));
    }

    public TriggerType getTriggerType() {
        return TriggerType.fromIndex(getProperties().optInt(triggerType.getKey(), triggerType.asInt()));
    }

    public DayBits getDayBits() {
        return new DayBits(getProperties().optInt(dayBits.getKey(), dayBits.asInt()));
    }

    public int getDelta() {
        return getProperties().optInt(delta.getKey(), delta.asInt());
    }

    public int getZoneFadeRate() {
        // 50 is used only when the scene has no zones; otherwise the first zone's "RR" is read,
        // with 0 as its default.
        int zoneRate = 50;

        if (getZones().length() > 0) {
            try {
                zoneRate = getZones().getJSONObject(0).optInt(zoneFadeRate.getKey(), 0);
            } catch (JSONException e) {
                Log.e("Scene", "Could not get zone for scene fade rate", e);
            }
        }
        return zoneRate;
    }

    public int getFadeRate() {
        // The zone rate is computed as the default argument even when the scene has its own rate.
        // So this call always runs getZones and can add an empty zone list. With no scene rate and
        // no zones, the result is 50.
        return getProperties().optInt(sceneFadeRate.getKey(), getZoneFadeRate());
    }

    public boolean isRunning() {
        return getProperties().optBoolean(running.getKey(), running.asBoolean());
    }

    public boolean isSkip() {
        return getProperties().optBoolean(skip.getKey(), skip.asBoolean());
    }

    public JSONArray getZones() {
        // Creates and stores an empty list when none exists, so the returned array is always the
        // one inside the properties and edits to it change the scene.
        JSONArray zones = getProperties().optJSONArray(zoneList.getKey());
        if (zones == null) {
            zones = new JSONArray();
            try {
                getProperties().put(zoneList.getKey(), zones);
            } catch (JSONException e) {
                Log.e("Scene", "Could not create zone list", e);
            }
        }
        return zones;
    }
}
