// Stand-in for the ARTIK Cloud Java SDK (cloud.artik, not served by any registry): only the members the app calls,
// backed by the in-process cloud stand-in standin.cloud.StandInCloud.
package cloud.artik.model;

public class MessageIDEnvelope {
    private String mid;

    public MessageIDEnvelope(String mid) {
        this.mid = mid;
    }
}
