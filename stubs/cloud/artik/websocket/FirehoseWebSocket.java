// Stand-in for the ARTIK Cloud Java SDK (cloud.artik, not served by any registry): only the members the app calls,
// backed by the in-process cloud stand-in standin.cloud.StandInCloud.
package cloud.artik.websocket;

import java.io.IOException;
import java.net.URISyntaxException;

import cloud.artik.client.ApiException;
import cloud.artik.model.MessageOut;
import cloud.artik.model.WebSocketError;
import standin.cloud.StandInCloud;

/**
 * Live messages of a user's devices (uid), or of sdid / the sdids list / the sdtids device types. Messages and
 * errors arrive on the stand-in's worker thread. A token the cloud refuses gives onError(401) on connect.
 */
public class FirehoseWebSocket {
    private final String accessToken, sdid, sdids, sdtids, uid;
    private final ArtikCloudWebSocketCallback callback;
    private volatile ConnectionStatus status = ConnectionStatus.CLOSED;
    private final StandInCloud.Firehose link = new StandInCloud.Firehose() {
        @Override
        public void onMessage(MessageOut message) {
            callback.onMessage(message);
        }

        @Override
        public void onDrop(int code, String reason) {
            status = ConnectionStatus.CLOSED;
            callback.onError(new WebSocketError(code));
        }
    };

    public FirehoseWebSocket(String accessToken, String sdid, String sdids, String sdtids, String uid,
                             ArtikCloudWebSocketCallback callback) throws URISyntaxException, IOException {
        this.accessToken = accessToken;
        this.sdid = sdid;
        this.sdids = sdids;
        this.sdtids = sdtids;
        this.uid = uid;
        this.callback = callback;
    }

    public ConnectionStatus getConnectionStatus() {
        return status;
    }

    /** Subscribes at once and calls onOpen on the calling thread; code 0 from the cloud means it is unreachable. */
    public void connectBlocking() throws IOException, InterruptedException {
        status = ConnectionStatus.CONNECTING;
        try {
            StandInCloud.get().subscribe(accessToken, uid, sdid, sdids, sdtids, link);
        } catch (ApiException e) {
            status = ConnectionStatus.CLOSED;
            if (e.getCode() == 0) {
                throw new IOException("cloud not reachable");
            }
            callback.onError(new WebSocketError(e.getCode()));
            return;
        }
        status = ConnectionStatus.CONNECTED;
        callback.onOpen(101, "Switching Protocols");
    }

    public void close() throws IOException {
        StandInCloud.get().unsubscribe(link);
        status = ConnectionStatus.CLOSED;
        callback.onClose(1000, "Normal closure", false);
    }
}
