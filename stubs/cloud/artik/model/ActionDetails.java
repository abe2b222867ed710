// Stand-in for the ARTIK Cloud Java SDK (cloud.artik, not served by any registry): only the members the app calls,
// backed by the in-process cloud stand-in standin.cloud.StandInCloud.
package cloud.artik.model;

import java.util.Map;

/** Device channel action (the app's device channel path is switched off). */
public class ActionDetails {
    private String name;
    private Map<String, Object> parameters;

    public void setName(String name) {
        this.name = name;
    }

    public void setParameters(Map<String, Object> parameters) {
        this.parameters = parameters;
    }
}
