// Stand-in for the ARTIK Cloud Java SDK (cloud.artik, not served by any registry): only the members the app calls,
// backed by the in-process cloud stand-in standin.cloud.StandInCloud.
package cloud.artik.websocket;

import cloud.artik.model.Acknowledgement;
import cloud.artik.model.ActionOut;
import cloud.artik.model.MessageOut;
import cloud.artik.model.WebSocketError;

public interface ArtikCloudWebSocketCallback {
    void onOpen(int httpStatus, String httpStatusMessage);

    void onMessage(MessageOut message);

    void onAction(ActionOut action);

    void onAck(Acknowledgement ack);

    void onError(WebSocketError error);

    void onClose(int code, String reason, boolean remote);

    void onPing(long timestamp);
}
