/*
 * Wraps a JSON object whose editable fields live in a nested "PropertyList" object. getProperties
 * finds or creates that nested object and caches it. setName, merge and getPropertyList all write
 * into that same object, so every change lands in the wrapped JSON and shows in toString.
 */
package us.bridanix.lighting.client.model;

import android.util.Log;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

import us.bridanix.lighting.client.Response;

public abstract class ModelObject {
    public static final Property nameKey = new Property("Name", "");
    public static final Property propertyListKey = new Property("PropertyList", new JSONObject());

    private final JSONObject json;
    private PropertyList propertyListCache;
    private JSONObject properties;

    public ModelObject() {
        json = new JSONObject();
    }

    public ModelObject(JSONObject json) {
        this.json = json;
    }

    public void setName(String value) {
        try {
            getProperties().put(nameKey.getKey(), value);
        } catch (JSONException e) {
            Log.e("ModelObject", "Coul not set item name", e);
        }
    }

    /**
     * Merge with a response that contains PropertyList object.
     * Adds all attributes to internal JSON PropertyList object.
     */
    public void merge(Response response) {
        // Copies each key of the response's property list over the local one, replacing values
        // that share a key and keeping keys the response lacks; a response with no property list
        // changes nothing.
        JSONObject propertyList = response.optJSONObject(propertyListKey.getKey());
        if (propertyList != null) {
            Iterator<String> keys = propertyList.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                try {
                    getProperties().put(key, propertyList.get(key));
                } catch (JSONException e) {
                    Log.e("ModelObject", "Could not merge JSON item for key " + key, e);
                }
            }
        }
    }

    public JSONObject getJson() {
        return json;
    }

    public String getName() {
        return getProperties().optString(nameKey.getKey(), nameKey.asString());
    }

    public String getDisplayName() {
        return getName();
    }

    public boolean isEnabled() {
        return true;
    }

    public JSONObject getProperties() {
        // After the first call, the cached object is returned even if the "PropertyList" entry in
        // the JSON is later replaced, so edit it in place rather than swapping it out.
        if (properties == null) {
            properties = getJson().optJSONObject(propertyListKey.getKey());
            if (properties == null) {
                properties = new JSONObject();
                try {
                    getJson().put(propertyListKey.getKey(), properties);
                } catch (JSONException e) {
                    Log.e("ModelObject", "Could not create property list", e);
                }
            }

        }
        return properties;
    }

    public PropertyList getPropertyList() {
        if (propertyListCache == null) {
            // The list wraps the same JSON object, so writes through it reach this model.
            propertyListCache = new PropertyList(getProperties());
        }
        return propertyListCache;
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
