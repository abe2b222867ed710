// Stand-in for the ARTIK Cloud Java SDK (cloud.artik, not served by any registry): only the members the app calls,
// backed by the in-process cloud stand-in standin.cloud.StandInCloud.
package cloud.artik.model;

import java.util.List;

public class ActionDetailsArray {
    private List<ActionDetails> actions;

    public void setActions(List<ActionDetails> actions) {
        this.actions = actions;
    }
}
