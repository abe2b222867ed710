// Stand-in for the ARTIK Cloud Java SDK (cloud.artik, not served by any registry): only the members the app calls,
// backed by the in-process cloud stand-in standin.cloud.StandInCloud.
package cloud.artik.api;

import cloud.artik.client.ApiClient;
import cloud.artik.client.ApiException;
import cloud.artik.model.Device;
import cloud.artik.model.DeviceEnvelope;
import standin.cloud.StandInCloud;

public class DevicesApi {
    private final ApiClient apiClient;

    public DevicesApi(ApiClient apiClient) {
        this.apiClient = apiClient;
    }

    public DeviceEnvelope addDevice(Device device) throws ApiException {
        DeviceEnvelope envelope = new DeviceEnvelope();
        envelope.setData(StandInCloud.get().addDevice(token(), device));
        return envelope;
    }

    public DeviceEnvelope updateDevice(String deviceId, Device device) throws ApiException {
        if (deviceId == null) {
            throw new ApiException(0, "Missing the required parameter 'deviceId'");
        }
        DeviceEnvelope envelope = new DeviceEnvelope();
        envelope.setData(StandInCloud.get().updateDevice(token(), deviceId, device));
        return envelope;
    }

    private String token() {
        return apiClient.getAuthentication("artikcloud_oauth").getAccessToken();
    }
}
