// Stand-in for the ARTIK Cloud Java SDK (cloud.artik, not served by any registry): only the members the app calls,
// backed by the in-process cloud stand-in standin.cloud.StandInCloud.
package cloud.artik.client;

import java.util.List;
import java.util.Map;

public interface ApiCallback<T> {
    void onFailure(ApiException e, int statusCode, Map<String, List<String>> responseHeaders);

    void onSuccess(T result, int statusCode, Map<String, List<String>> responseHeaders);

    void onUploadProgress(long bytesWritten, long contentLength, boolean done);

    void onDownloadProgress(long bytesRead, long contentLength, boolean done);
}
