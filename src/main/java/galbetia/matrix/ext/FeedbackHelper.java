/*
 * Static helpers for user feedback. submitFeedback sends an optional type and an extend map to a
 * zc-feedback service that is created on first use, and it reports success with null.
 * uploadAttachment stores a file in the feedback bucket through the blob store manager, under a
 * random UUID name.
 */
package galbetia.matrix.ext;

import galbetia.matrix.MatrixCallback;
import galbetia.matrix.MatrixError;
import galbetia.matrix.app.Matrix;
import galbetia.matrix.app.UploadBlob;
import galbetia.matrix.service.MatrixService;
import galbetia.matrix.service.ServiceApi;
import galbetia.matrix.service.StringRequest;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * <p>
 * 意见反馈 SDK 客户端
 */
public class FeedbackHelper {
    private static MatrixService service;

    private FeedbackHelper() {
    }

    private static MatrixService getService() {
        // Built on the first call and reused by every later call.
        if (service == null) {
            service = new MatrixService("zc-feedback", 1);
        }

        return service;
    }

    public static void submitFeedback(String source, String type, Map<String, Object> extend, final MatrixCallback<Void> callback) {
        Map<String, Object> params = new HashMap<>();
        // A null or empty type is left out of the params; extend is put even when it is null.
        if (type != null && type.length() > 0) params.put("type", type);
        params.put("extend", extend);
        StringRequest submitFeedbackRequest = new StringRequest(new ServiceApi("submitFeedback"), source, params);
        getService().requestAsync(submitFeedbackRequest, new MatrixCallback<String>() {
            @Override
            public void success(String data) {
                // The reply body is discarded; the caller learns only that the call succeeded.
                callback.success(null);
            }

            @Override
            public void error(MatrixError error) {
                callback.error(error);
            }
        });
    }

    public static void uploadAttachment(File file, MatrixCallback<Integer> progressCallback, MatrixCallback<String> callback) {
        // The two-argument constructor gives PRIVATE access, and the random UUID gives each
        // attachment its own object name.
        UploadBlob uploadBlob = new UploadBlob("feedback", UUID.randomUUID().toString());
        Matrix.blobStoreManager().uploadFile(uploadBlob, file, progressCallback, callback);
    }
}
