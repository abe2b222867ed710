// Stand-in for the ARTIK Cloud Java SDK (cloud.artik, not served by any registry): only the members the app calls,
// backed by the in-process cloud stand-in standin.cloud.StandInCloud.
package cloud.artik.model;

public class WebSocketError {
    private final Integer code;

    public WebSocketError(Integer code) {
        this.code = code;
    }

    public Integer getCode() {
        return code;
    }
}
