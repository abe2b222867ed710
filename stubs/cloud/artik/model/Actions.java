// Stand-in for the ARTIK Cloud Java SDK (cloud.artik, not served by any registry): only the members the app calls,
// backed by the in-process cloud stand-in standin.cloud.StandInCloud.
package cloud.artik.model;

public class Actions {
    private String ddid;
    private String sdid;
    private Long ts;
    private ActionArray data;

    public String getDdid() {
        return ddid;
    }

    public void setDdid(String ddid) {
        this.ddid = ddid;
    }

    public String getSdid() {
        return sdid;
    }

    public void setSdid(String sdid) {
        this.sdid = sdid;
    }

    public Long getTs() {
        return ts;
    }

    public void setTs(Long ts) {
        this.ts = ts;
    }

    public ActionArray getData() {
        return data;
    }

    public void setData(ActionArray data) {
        this.data = data;
    }

    @Override
    public String toString() {
        return "Actions{ddid=" + ddid + ", sdid=" + sdid + ", ts=" + ts + ", data=" + data + "}";
    }
}
