// Stand-in for the ARTIK Cloud Java SDK (cloud.artik, not served by any registry): only the members the app calls,
// backed by the in-process cloud stand-in standin.cloud.StandInCloud.
package cloud.artik.api;

import java.util.List;

import cloud.artik.client.ApiCallback;
import cloud.artik.client.ApiClient;
import cloud.artik.client.ApiException;
import cloud.artik.model.Device;
import cloud.artik.model.DevicesEnvelope;
import cloud.artik.model.UserEnvelope;
import standin.cloud.StandInCloud;

public class UsersApi {
    private final ApiClient apiClient;

    public UsersApi(ApiClient apiClient) {
        this.apiClient = apiClient;
    }

    public UserEnvelope getSelf() throws ApiException {
        UserEnvelope envelope = new UserEnvelope();
        envelope.setData(StandInCloud.get().getSelf(token()));
        return envelope;
    }

    /** offset, count and includeProperties are accepted and ignored: the whole list comes back. */
    public DevicesEnvelope getUserDevices(String userId, Integer offset, Integer count, Boolean includeProperties)
            throws ApiException {
        checkUserId(userId);
        return envelope(StandInCloud.get().getUserDevices(token(), userId));
    }

    public void getUserDevicesAsync(final String userId, Integer offset, Integer count, Boolean includeProperties,
                                    ApiCallback<DevicesEnvelope> callback) throws ApiException {
        checkUserId(userId);
        final String token = token();
        StandInCloud.get().async(callback, () -> envelope(StandInCloud.get().getUserDevices(token, userId)));
    }

    private static void checkUserId(String userId) throws ApiException {
        if (userId == null) {
            throw new ApiException(0, "Missing the required parameter 'userId'");
        }
    }

    private static DevicesEnvelope envelope(List<Device> devices) {
        DevicesEnvelope envelope = new DevicesEnvelope();
        envelope.getData().getDevices().addAll(devices);
        return envelope;
    }

    private String token() {
        return apiClient.getAuthentication("artikcloud_oauth").getAccessToken();
    }
}
