/*
 * Pairs a key with a typed value, used both as a key constant with its default and as a single
 * value to store. Every constructor funnels into the Object constructor, which accepts only
 * Integer, Long, Boolean, String, JSONObject or JSONArray and fails a JUnit assertion for anything
 * else. Each as* reader asserts the matching type before casting.
 */
package us.bridanix.lighting.client.model;

import junit.framework.Assert;

import org.json.JSONArray;
import org.json.JSONObject;

public class Property {
    private final String key;
    private final Object value;

    public Property(String key, int value) {
        this(key, Integer.valueOf(value));
    }

    public Property(String key, String value) {
        this(key, (Object) value);
    }

    public Property(String key, JSONArray value) {
        this(key, (Object) value);
    }

    public Property(String key, JSONObject value) {
        this(key, (Object) value);
    }

    public Property(String key, boolean value) {
        this(key, Boolean.valueOf(value));
    }

    public Property(String key, Object value) {
        // A null value throws NullPointerException while the message is built, before the
        // assertion runs.
        Assert.assertTrue("Invalid class for value " + value.getClass().getSimpleName(), (value instanceof Integer || value instanceof Long || value instanceof Boolean || value instanceof String || value instanceof JSONObject || value instanceof JSONArray));
        this.key = key;
        this.value = value;
    }

    /**
     * Reuses the key of an existing property with a new value, for example a constant's key paired
     * with the value to store.
     */
    public Property(final Property dummy, int value) {
        this(dummy.getKey(), value);
    }

    public Property(final Property dummy, String value) {
        this(dummy.getKey(), value);
    }

    public Property(final Property dummy, JSONObject value) {
        this(dummy.getKey(), value);
    }

    public Property(final Property dummy, boolean value) {
        this(dummy.getKey(), value);
    }

    public String getKey() {
        return key;
    }

    public Object getValue() {
        return value;
    }

    public int asInt() {
        // A Long passes the constructor but fails here, since only Integer is accepted.
        Assert.assertTrue(this.value instanceof Integer);
        return (Integer) this.value;
    }

    public boolean asBoolean() {
        Assert.assertTrue(this.value instanceof Boolean);
        return (Boolean) this.value;
    }

    public String asString() {
        Assert.assertTrue(this.value instanceof String);
        return (String) this.value;
    }

    public JSONObject asJsonObject() {
        Assert.assertTrue(this.value instanceof JSONObject);
        return (JSONObject) this.value;
    }
}
