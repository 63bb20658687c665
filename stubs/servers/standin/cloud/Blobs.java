// Stand-in for the IoT cloud (test code, not the real cloud): see CloudStandIn.
package standin.cloud;

import static standin.cloud.CloudStandIn.BAD_PARAM;
import static standin.cloud.CloudStandIn.NO_SUCH_API;
import static standin.cloud.CloudStandIn.json;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okio.Buffer;

/**
 * STAND-IN for the cloud's zc-blobstore service and the storage behind it: uploadFileInfo hands
 * out a one-time PUT URL on the stand-in itself ("aws" store type), getDownloadUrl a GET URL that
 * serves the stored bytes.
 */
final class Blobs implements CloudStandIn.Handler {
    static final int NO_BLOB = 3901;

    private final CloudStandIn cloud;
    private final Map<String, byte[]> stored = new HashMap<>();
    /** Upload tickets: each lets one PUT store one blob. */
    private final Map<String, String> tickets = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    Blobs(CloudStandIn cloud) {
        this.cloud = cloud;
    }

    @Override
    public Object handle(CloudStandIn.Call call) throws CloudStandIn.CloudError {
        call.user();
        String bucket = call.string("bucket");
        String name = call.string("name");
        switch (call.api) {
            case "uploadFileInfo": {
                if (!call.string("accessType").matches("public|private"))
                    throw new CloudStandIn.CloudError(BAD_PARAM, "accessType must be public or private");
                String ticket = new BigInteger(130, random).toString(32);
                tickets.put(ticket, bucket + "/" + name);
                String url = url(bucket, name).newBuilder().addQueryParameter("ticket", ticket).build().toString();
                return json("storeType", "aws", "bucket", bucket, "name", name, "uptoken", url);
            }
            case "getDownloadUrl":
                if (!stored.containsKey(bucket + "/" + name))
                    throw new CloudStandIn.CloudError(NO_BLOB, "No blob " + bucket + "/" + name);
                return json("downloadUrl", url(bucket, name).toString());
            default:
                throw new CloudStandIn.CloudError(NO_SUCH_API, "No api zc-blobstore/" + call.api);
        }
    }

    private HttpUrl url(String bucket, String name) {
        return HttpUrl.get(cloud.baseUrl()).newBuilder().addPathSegment("blob").addPathSegment(bucket).addPathSegment(name).build();
    }

    /** The storage itself: GET serves a blob, PUT with a ticket stores one. */
    MockResponse transfer(String method, String bucket, String name, String ticket, Buffer body) {
        String key = bucket + "/" + name;
        synchronized (cloud) {
            if ("GET".equals(method) && stored.containsKey(key))
                return new MockResponse().setHeader("Content-Type", "application/octet-stream")
                        .setBody(new Buffer().write(stored.get(key)));
            if ("PUT".equals(method) && ticket != null && key.equals(tickets.get(ticket))) {
                tickets.remove(ticket);
                stored.put(key, body.readByteArray());
                return new MockResponse();
            }
        }
        return new MockResponse().setResponseCode("PUT".equals(method) ? 403 : 404);
    }
}
