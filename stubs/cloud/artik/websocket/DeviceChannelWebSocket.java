// Stand-in for the ARTIK Cloud Java SDK (cloud.artik, not served by any registry): only the members the app calls,
// backed by the in-process cloud stand-in standin.cloud.StandInCloud.
package cloud.artik.websocket;

import java.io.IOException;
import java.net.URISyntaxException;

import cloud.artik.model.ActionIn;
import cloud.artik.model.RegisterMessage;

/**
 * Device channel. The app's device channel path is switched off (HubController.useWebSocket = false), so this
 * stand-in only opens and closes; registrations and actions are accepted and dropped.
 */
public class DeviceChannelWebSocket {
    private final ArtikCloudWebSocketCallback callback;
    private volatile ConnectionStatus status = ConnectionStatus.CLOSED;

    public DeviceChannelWebSocket(boolean ack, ArtikCloudWebSocketCallback callback)
            throws URISyntaxException, IOException {
        this.callback = callback;
    }

    public ConnectionStatus getConnectionStatus() {
        return status;
    }

    public void connectBlocking() throws IOException, InterruptedException {
        status = ConnectionStatus.CONNECTED;
        callback.onOpen(101, "Switching Protocols");
    }

    public void close() throws IOException {
        status = ConnectionStatus.CLOSED;
        callback.onClose(1000, "Normal closure", false);
    }

    public void registerChannel(RegisterMessage message) throws IOException {
    }

    public void sendAction(ActionIn action) throws IOException {
    }
}
