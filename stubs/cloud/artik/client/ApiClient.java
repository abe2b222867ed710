// Stand-in for the ARTIK Cloud Java SDK (cloud.artik, not served by any registry): only the members the app calls,
// backed by the in-process cloud stand-in standin.cloud.StandInCloud.
package cloud.artik.client;

import cloud.artik.client.auth.OAuth;

public class ApiClient {
    private final OAuth oauth = new OAuth();

    public ApiClient() {
    }

    /** The only authentication scheme is "artikcloud_oauth"; any other name gives null. */
    public OAuth getAuthentication(String authName) {
        return "artikcloud_oauth".equals(authName) ? oauth : null;
    }

    public void setAccessToken(String accessToken) {
        oauth.setAccessToken(accessToken);
    }

    public ApiClient setDebugging(boolean debugging) {
        return this;
    }
}
