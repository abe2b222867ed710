/*
 * Adds an integer id to a model object, kept in its JSON under the key each subclass names; getId
 * returns -1 when that key is absent or not a number.
 */
package us.bridanix.lighting.client.model;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class IdentifiedModel extends ModelObject {
    public IdentifiedModel() {
    }

    public IdentifiedModel(int id) {
        try {
            getJson().put(identifierKey(), id);
        } catch (JSONException e) {
            Log.e("ModelObject", "Could not set item identifier", e);
        }
    }

    public IdentifiedModel(JSONObject json) {
        super(json);
    }

    public int getId() {
        return getJson().optInt(identifierKey(), -1);
    }

    protected abstract String identifierKey();
}
