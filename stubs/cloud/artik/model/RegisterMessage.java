// Stand-in for the ARTIK Cloud Java SDK (cloud.artik, not served by any registry): only the members the app calls,
// backed by the in-process cloud stand-in standin.cloud.StandInCloud.
package cloud.artik.model;

/** Device channel registration (the app's device channel path is switched off). */
public class RegisterMessage {
    private String cid;
    private String authorization;
    private String sdid;

    public void setCid(String cid) {
        this.cid = cid;
    }

    public void setAuthorization(String authorization) {
        this.authorization = authorization;
    }

    public void setSdid(String sdid) {
        this.sdid = sdid;
    }
}
