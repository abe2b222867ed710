/*
 * Models a controller keyed by "SCID" whose property list holds a night mode flag and a "Banks"
 * array. getBanks wraps each array entry in a SceneControllerBank numbered by its position. Each
 * bank wraps the entry object itself, so edits to a bank write straight into this controller's
 * JSON.
 */
package us.bridanix.lighting.client.model;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SceneController extends IdentifiedModel {
    public static final Property nightMode = new Property("NightMode", false);

    /**
     * Deep-copies through the JSON text; null input or a parse failure gives null.
     */
    public static SceneController copy(SceneController sceneController) {
        SceneController result = null;
        if (sceneController != null) {
            try {
                result = new SceneController(new JSONObject(sceneController.toString()));
            } catch (JSONException e) {
                Log.e("SceneController", "Could not deep-copy scene controller", e);
            }
        }
        return result;
    }

    public SceneController() {
        super();
    }

    public SceneController(int sceneControllerId) {
        super(sceneControllerId);
    }

    public SceneController(JSONObject json) {
        super(json);
    }

    @Override
    protected String identifierKey() {
        return "SCID";
    }

    public void setNightMode(boolean enabled) {
        try {
            getProperties().put(nightMode.getKey(), enabled);
        } catch (JSONException e) {
            Log.e("SceneController", "Coul not set night mode", e);
        }
    }

    public int getControllerId() {
        return getId();
    }

    public List<SceneControllerBank> getBanks() {
        List<SceneControllerBank> result = new ArrayList<>();
        JSONArray array = getProperties().optJSONArray("Banks");
        if (array != null) {
            // Any entry that is not an object discards the banks read so far and returns an empty
            // list, so one bad entry hides all banks. A missing array also gives an empty list.
            for (int i = 0; i < array.length(); i++) {
                JSONObject itemObject = array.optJSONObject(i);
                if (itemObject != null) {
                    result.add(new SceneControllerBank(i, itemObject));
                } else {
                    Log.e("SceneController", "Invalid json date for Banks");
                    result.clear();
                    break;
                }
            }
        }
        return result;
    }

    public boolean isNightMode() {
        return getProperties().optBoolean(nightMode.getKey(), nightMode.asBoolean());
    }
}
