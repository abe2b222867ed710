/*
 * Presents a JSON object as a collection of properties, one per key. Adding writes into the
 * object, iterating builds a Property for each key as it goes, and size is the key count. When
 * built from an existing JSON object, the list shares that object, so changes reach its owner.
 */
package us.bridanix.lighting.client.model;

import android.util.Log;

import java.util.AbstractCollection;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class PropertyList extends AbstractCollection<Property> {
    private final JSONObject json;

    public PropertyList() {
        json = new JSONObject();
    }

    public PropertyList(Property property) {
        this();
        putProperty(property);
    }

    public PropertyList(PropertyList propertyList) {
        this();
        addAll(propertyList);
    }

    public PropertyList(JSONObject json) {
        this.json = json;
    }

    /**
     * Returns null when the key is absent. A value of another type, such as a double, fails the
     * Property assertion, and that failure is not caught here.
     */
    public Property getProperty(String propertyKey) {
        try {
            Object item = json.get(propertyKey);
            return new Property(propertyKey, item);
        } catch (JSONException e) {
            Log.d("PropertyList", "*bw* Could not get item from list: " + propertyKey);
            return null;
        }
    }

    /**
     * Copies keys one by one and throws on the first failure, leaving the keys already copied in
     * place.
     */
    public void putAll(JSONObject properties) throws JSONException {
        Iterator<String> keys = properties.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object item = properties.get(key);

            json.put(key, item);
        }
    }

    /**
     * Returns whether the key existed before the write, and false if the write failed. So add
     * returns false for a new key, and addAll reports true only when some key was replaced.
     */
    public boolean putProperty(Property property) {
        boolean hasProperty = json.has(property.getKey());
        try {
            json.put(property.getKey(), property.getValue());
        } catch (JSONException e) {
            Log.e("PropertyList", "Could not add property to list: " + property.getKey(), e);
            hasProperty = false;
        }
        return hasProperty;
    }

    @Override
    public boolean add(Property property) {
        return putProperty(property);
    }

    @Override
    public Iterator<Property> iterator() {
        return new Iterator<Property>() {
            final Iterator<String> keys = json.keys();

            @Override
            public boolean hasNext() {
                return keys.hasNext();
            }

            @Override
            public Property next() {
                String key = keys.next();
                return getProperty(key);
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }

    @Override
    public int size() {
        return json.length();
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
