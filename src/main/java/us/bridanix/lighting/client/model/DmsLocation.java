/*
 * Stores a position as "Lat" and "Long" JSON objects holding whole degrees, minutes and seconds.
 * Each set converts from decimal degrees and each get converts back, and the values live only in
 * the JSON.
 */
package us.bridanix.lighting.client.model;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class DmsLocation extends JSONObject {

    public DmsLocation() {
        setLatitude(0);
        setLongitude(0);
    }

    public DmsLocation(double latitude, double longitude) {
        setLatitude(latitude);
        setLongitude(longitude);
    }

    public DmsLocation(JSONObject json) throws JSONException {
        super(json.toString());
    }

    private double parseDms(JSONObject json) {
        return json.optInt("Deg") + json.optInt("Min") / 60d + json.optInt("Sec") / 3600d;
    }

    /**
     * Rounds to whole seconds first, then splits them: 37.7749 gives 135990 s, which is 37 deg, 46
     * min and 30 s. Floor keeps minutes and seconds non-negative for negative input, so -1.5 gives
     * -2 deg, 30 min and 0 s, and parseDms reads that back as -1.5.
     */
    private JSONObject toDms(double value) throws JSONException {
        final int secondsInDegree = 60 * 60;
        final int secondsInMinute = 60;
        long seconds = Math.round(value * secondsInDegree);
        int deg = (int) Math.floor(seconds / (double) secondsInDegree);
        seconds -= deg * secondsInDegree;
        int min = (int) Math.floor(seconds / (double) secondsInMinute);
        seconds -= min * secondsInMinute;
        return new JSONObject().put("Deg", deg).put("Min", min).put("Sec", (int) seconds);
    }

    public double getLatitude() {
        return parseDms(optJSONObject("Lat"));
    }

    public void setLatitude(double value) {
        try {
            put("Lat", toDms(value));
        } catch (JSONException e) {
            Log.e("Location", "Could not convert latitude to degrees,minutes,seconds", e);
        }
    }

    public double getLongitude() {
        return parseDms(optJSONObject("Long"));
    }

    public void setLongitude(double value) {
        try {
            put("Long", toDms(value));
        } catch (JSONException e) {
            Log.e("Location", "Could not convert longitude to degrees,minutes,seconds", e);
        }
    }
}
