// Stand-in for the ARTIK Cloud Java SDK (cloud.artik, not served by any registry): only the members the app calls,
// backed by the in-process cloud stand-in standin.cloud.StandInCloud.
package cloud.artik.model;

import java.util.ArrayList;
import java.util.List;

/** One entry per requested device, in request order. */
public class SnapshotResponses {
    private List<SnapshotResponse> data = new ArrayList<SnapshotResponse>();

    public List<SnapshotResponse> getData() {
        return data;
    }
}
