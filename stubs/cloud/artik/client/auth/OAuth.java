// Stand-in for the ARTIK Cloud Java SDK (cloud.artik, not served by any registry): only the members the app calls,
// backed by the in-process cloud stand-in standin.cloud.StandInCloud.
package cloud.artik.client.auth;

public class OAuth {
    private volatile String accessToken;

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }
}
