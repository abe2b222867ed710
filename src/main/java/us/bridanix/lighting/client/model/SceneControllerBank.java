/*
 * Wraps one entry of a controller's "Banks" array, with the array position kept as the index. The
 * scene id and toggle flag are read and written directly on that entry, not in a nested property
 * list.
 */
package us.bridanix.lighting.client.model;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class SceneControllerBank extends ModelObject {
    private final int index;

    public SceneControllerBank(int bankId, JSONObject json) {
        super(json);
        this.index = bankId;
    }

    public int getSceneId() {
        // Returns -1 when the entry has no usable SID.
        return getJson().optInt("SID", -1);
    }

    public void setSceneId(int sceneId) {
        try {
            getJson().put("SID", sceneId);
        } catch (JSONException e) {
            Log.e("SceneControllerBank", "Could not change scene id", e);
        }
    }

    public void setToggleable(boolean toggleable) {
        try {
            getJson().put("Toggleable", toggleable);
        } catch (JSONException e) {
            Log.e("SceneControllerBank", "Could not change toggleable", e);
        }
    }

    public boolean isToggleable() {
        return getJson().optBoolean("Toggleable", false);
    }
}
