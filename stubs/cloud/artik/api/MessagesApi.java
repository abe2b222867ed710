// Stand-in for the ARTIK Cloud Java SDK (cloud.artik, not served by any registry): only the members the app calls,
// backed by the in-process cloud stand-in standin.cloud.StandInCloud.
package cloud.artik.api;

import cloud.artik.client.ApiCallback;
import cloud.artik.client.ApiClient;
import cloud.artik.client.ApiException;
import cloud.artik.model.Actions;
import cloud.artik.model.MessageIDEnvelope;
import cloud.artik.model.SnapshotResponses;
import standin.cloud.StandInCloud;

public class MessagesApi {
    private final ApiClient apiClient;

    public MessagesApi(ApiClient apiClient) {
        this.apiClient = apiClient;
    }

    /** sdids: comma-separated device ids; the answer has one entry per id, in the same order. */
    public void getMessageSnapshotsAsync(final String sdids, final Boolean includeTimestamp,
                                         ApiCallback<SnapshotResponses> callback) throws ApiException {
        if (sdids == null) {
            throw new ApiException(0, "Missing the required parameter 'sdids'");
        }
        final String token = token();
        StandInCloud.get().async(callback,
                () -> StandInCloud.get().snapshots(token, sdids, Boolean.TRUE.equals(includeTimestamp)));
    }

    /** The device's new state comes back on the firehose after the reply. */
    public void sendActionsAsync(final Actions data, ApiCallback<MessageIDEnvelope> callback) throws ApiException {
        if (data == null) {
            throw new ApiException(0, "Missing the required parameter 'data'");
        }
        final String token = token();
        StandInCloud.get().async(callback, () -> new MessageIDEnvelope(StandInCloud.get().sendActions(token, data)));
    }

    private String token() {
        return apiClient.getAuthentication("artikcloud_oauth").getAccessToken();
    }
}
