// Stand-in for the ARTIK Cloud Java SDK (cloud.artik, not served by any registry): only the members the app calls,
// backed by the in-process cloud stand-in standin.cloud.StandInCloud.
package cloud.artik.model;

import java.util.Map;

/** A message on the firehose: the sending device and its fields. */
public class MessageOut {
    private final String sdid;
    private final Map<String, Object> data;

    public MessageOut(String sdid, Map<String, Object> data) {
        this.sdid = sdid;
        this.data = data;
    }

    public String getSdid() {
        return sdid;
    }

    public Map<String, Object> getData() {
        return data;
    }

    @Override
    public String toString() {
        return "MessageOut{sdid=" + sdid + ", data=" + data + "}";
    }
}
