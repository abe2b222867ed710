// Stand-in for the ARTIK Cloud Java SDK (cloud.artik, not served by any registry): only the members the app calls,
// backed by the in-process cloud stand-in standin.cloud.StandInCloud.
package cloud.artik.model;

import java.util.ArrayList;
import java.util.List;

public class ActionArray {
    private List<Action> actions = new ArrayList<Action>();

    /** The live list: callers add their actions to it. */
    public List<Action> getActions() {
        return actions;
    }

    @Override
    public String toString() {
        return String.valueOf(actions);
    }
}
