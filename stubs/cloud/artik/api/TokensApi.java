// Stand-in for the ARTIK Cloud Java SDK (cloud.artik, not served by any registry): only the members the app calls,
// backed by the in-process cloud stand-in standin.cloud.StandInCloud.
package cloud.artik.api;

import cloud.artik.client.ApiClient;
import cloud.artik.client.ApiException;
import cloud.artik.client.Configuration;
import cloud.artik.model.RefreshTokenResponse;
import cloud.artik.model.TokenInfoSuccessResponse;
import standin.cloud.StandInCloud;

/** Uses the access token of the default ApiClient (Configuration.getDefaultApiClient()). */
public class TokensApi {
    private final ApiClient apiClient;

    public TokensApi() {
        this.apiClient = Configuration.getDefaultApiClient();
    }

    public RefreshTokenResponse refreshToken(String grantType, String refreshToken) throws ApiException {
        return StandInCloud.get().refresh(grantType, refreshToken);
    }

    public TokenInfoSuccessResponse tokenInfo() throws ApiException {
        TokenInfoSuccessResponse response = new TokenInfoSuccessResponse();
        response.setData(StandInCloud.get().tokenInfo(token()));
        return response;
    }

    private String token() {
        return apiClient.getAuthentication("artikcloud_oauth").getAccessToken();
    }
}
