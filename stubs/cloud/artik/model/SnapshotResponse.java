// Stand-in for the ARTIK Cloud Java SDK (cloud.artik, not served by any registry): only the members the app calls,
// backed by the in-process cloud stand-in standin.cloud.StandInCloud.
package cloud.artik.model;

import java.util.Map;

/** Latest value of each field of one device: field -> {"value": v}. */
public class SnapshotResponse {
    private final Map<String, Object> data;

    public SnapshotResponse(Map<String, Object> data) {
        this.data = data;
    }

    public Map<String, Object> getData() {
        return data;
    }
}
