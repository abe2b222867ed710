// Stand-in for the ARTIK Cloud Java SDK (cloud.artik, not served by any registry): only the members the app calls,
// backed by the in-process cloud stand-in standin.cloud.StandInCloud.
package cloud.artik.model;

/** Device channel action message (the app's device channel path is switched off). */
public class ActionIn {
    private String cid;
    private String ddid;
    private Long ts;
    private ActionDetailsArray data;

    public void setCid(String cid) {
        this.cid = cid;
    }

    public void setDdid(String ddid) {
        this.ddid = ddid;
    }

    public void setTs(Long ts) {
        this.ts = ts;
    }

    public void setData(ActionDetailsArray data) {
        this.data = data;
    }
}
