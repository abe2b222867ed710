// Stand-in for the ARTIK Cloud Java SDK (cloud.artik, not served by any registry): only the members the app calls,
// backed by the in-process cloud stand-in standin.cloud.StandInCloud.
package cloud.artik.model;

public class TokenInfo {
    private final Integer expiresIn;

    public TokenInfo(Integer expiresIn) {
        this.expiresIn = expiresIn;
    }

    /** Seconds left before the access token expires. */
    public Integer getExpiresIn() {
        return expiresIn;
    }
}
