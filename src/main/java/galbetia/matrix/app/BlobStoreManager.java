/*
 * Downloads and uploads blobs through the "zc-blobstore" service. A download first asks the
 * service for a URL for the bucket, name and expiry, then BlobUtil fetches it into memory or a
 * file. An upload first asks for upload info and picks the Qiniu or AWS helper by its storeType.
 * It uploads under the key "bucket/name" with the returned token, then fetches a download URL for
 * the object, which becomes the upload's result. Progress callbacks are optional and may be null.
 */
package galbetia.matrix.app;

import galbetia.matrix.MatrixCallback;
import galbetia.matrix.MatrixError;
import galbetia.matrix.service.MatrixService;
import galbetia.matrix.service.ServiceApi;
import galbetia.matrix.util.BlobUtil;
import galbetia.matrix.util.GsonUtil;

import com.google.gson.Gson;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCancellationSignal;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UpProgressHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class BlobStoreManager {
    /**
     * One API returns a download URL; the other returns the store type, bucket, name and token for
     * an upload.
     */
    private static final ServiceApi GET_DOWNLOAD_URL = new ServiceApi("getDownloadUrl");
    private static final ServiceApi UPLOAD_FILE_INFO = new ServiceApi("uploadFileInfo");

    /**
     * Both helpers are created eagerly and reused for every upload of their store type.
     */
    private QiniuHelper qiniuHelper = new QiniuHelper();
    private AwsHelper awsHelper = new AwsHelper();
    private final MatrixService service = new MatrixService("zc-blobstore", 1);

    BlobStoreManager() {}

    public void downloadBlob(DownloadBlob downloadBlob, final MatrixCallback<byte[]> callback) {
        // Variant without progress; null is passed on as the progress callback.
        downloadBlob(downloadBlob, null, callback);
    }

    public void downloadBlob(DownloadBlob downloadBlob, final MatrixCallback<Integer> progress, final MatrixCallback<byte[]> callback) {
        getDownloadUrl(downloadBlob, new MatrixCallback<String>() {
            @Override
            public void error(MatrixError err) {
                callback.error(err);
            }

            @Override
            public void success(String downloadUrl) {
                BlobUtil.downloadBlob(downloadUrl, progress, callback);
            }
        });
    }

    /**
     * The three shorter downloadFile overloads lead to the four-argument one, turning a path
     * string into a File and filling in a null progress.
     */
    public void downloadFile(DownloadBlob downloadBlob, String outputFile, MatrixCallback<Void> callback) {
        downloadFile(downloadBlob, new File(outputFile), callback);
    }

    public void downloadFile(DownloadBlob downloadBlob, final File outputFile, MatrixCallback<Void> callback) {
        downloadFile(downloadBlob, outputFile, null, callback);
    }

    public void downloadFile(DownloadBlob downloadBlob, String outputFile, final MatrixCallback<Integer> progress, final MatrixCallback<Void> callback) {
        downloadFile(downloadBlob, new File(outputFile), progress, callback);
    }

    public void downloadFile(DownloadBlob downloadBlob, final File outputFile, final MatrixCallback<Integer> progress, final MatrixCallback<Void> callback) {
        getDownloadUrl(downloadBlob, new MatrixCallback<String>() {
            @Override
            public void error(MatrixError err) {
                callback.error(err);
            }

            @Override
            public void success(String downloadUrl) {
                BlobUtil.downloadFile(downloadUrl, outputFile, progress, callback);
            }
        });
    }

    /**
     * Package-private so code in this package can resolve a URL without downloading; the reply's
     * "downloadUrl" string is the result.
     */
    void getDownloadUrl(DownloadBlob downloadBlob, final MatrixCallback<String> callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("bucket", downloadBlob.bucket);
        params.put("name", downloadBlob.name);
        // expireTime is taken from the DownloadBlob as it stands.
        params.put("expireTime", downloadBlob.expireTime);
        service.requestAsync(GET_DOWNLOAD_URL, params, new MatrixCallback<String>() {
            @Override
            public void success(String data) {
                String downloadUrl = GsonUtil.parseString(data, "downloadUrl");
                callback.success(downloadUrl);
            }

            @Override
            public void error(MatrixError err) {
                callback.error(err);
            }
        });
    }

    /**
     * Uploads a payload held in memory; uploadFile follows the same flow with a File.
     */
    public void uploadBlob(final UploadBlob uploadBlob, final byte[] data, final MatrixCallback<Integer> progress, final MatrixCallback<String> callback) {
        getUploadInfo(uploadBlob, new MatrixCallback<UploadInfoResult>() {
            @Override
            public void success(UploadInfoResult info) {
                String token = info.uptoken;
                // The storage key joins the server-returned bucket and name, e.g. bucket "photos"
                // and name "a.jpg" give "photos/a.jpg".
                String name = info.bucket + "/" + info.name;
                // The final download URL is looked up with the caller's bucket and name from
                // uploadBlob, not the server's info values.
                getUploadHelper(info).upload(uploadBlob, token, name, data, progress, buildUrlCallback(uploadBlob.bucket, uploadBlob.name, callback));
            }

            @Override
            public void error(MatrixError err) {
                callback.error(err);
            }
        });

    }

    public void uploadFile(final UploadBlob uploadBlob, final File inputFile, final MatrixCallback<Integer> progress, final MatrixCallback<String> callback) {
        getUploadInfo(uploadBlob, new MatrixCallback<UploadInfoResult>() {
            @Override
            public void success(UploadInfoResult info) {
                String token = info.uptoken;
                String name = info.bucket + "/" + info.name;
                getUploadHelper(info).upload(uploadBlob, token, name, inputFile, progress, buildUrlCallback(uploadBlob.bucket, uploadBlob.name, callback));
            }

            @Override
            public void error(MatrixError err) {
                callback.error(err);
            }
        });
    }

    /**
     * Turns upload success into a getDownloadUrl call, so the String callback receives a URL
     * instead of nothing; upload errors pass straight through.
     */
    private MatrixCallback<Void> buildUrlCallback(final String bucket, final String name, final MatrixCallback<String> callback) {
        return new MatrixCallback<Void>() {
            @Override
            public void success(Void data) {
                // Uses DownloadBlob's two-argument constructor, so the expiry is whatever that
                // constructor sets.
                getDownloadUrl(new DownloadBlob(bucket, name), callback);
            }

            @Override
            public void error(MatrixError err) {
                callback.error(err);
            }
        };
    }

    /**
     * Only "qiniu" and "aws" are recognised and any other storeType gives null; a null storeType
     * makes the string switch throw NullPointerException.
     */
    private UploadHelper getUploadHelper(UploadInfoResult info) {
        switch (info.storeType) {
            case "qiniu": {
                return qiniuHelper;
            }
            case "aws": {
                return awsHelper;
            }
        }
        return null;
    }

    private void getUploadInfo(UploadBlob uploadBlob, final MatrixCallback<UploadInfoResult> callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("bucket", uploadBlob.bucket);
        params.put("name", uploadBlob.name);
        // The enum name is lowercased, e.g. PUBLIC becomes "public", whatever the device's language.
        params.put("accessType", uploadBlob.accessType.name().toLowerCase(Locale.ROOT));
        // Fixed request version 2; the reply is read into the fields of UploadInfoResult.
        params.put("version", 2);

        service.requestAsync(UPLOAD_FILE_INFO, params, new MatrixCallback<String>() {
            @Override
            public void success(String data) {
                // Gson fills UploadInfoResult's private fields by reflection, matching JSON keys
                // to field names, and leaves missing keys null.
                callback.success(new Gson().fromJson(data, UploadInfoResult.class));
            }

            @Override
            public void error(MatrixError err) {
                callback.error(err);
            }
        });
    }

    /**
     * Both overloads take the token and key from the upload info and report completion through a
     * Void callback.
     */
    private interface UploadHelper {
        void upload(UploadBlob uploadBlob, String token, String key, byte[] data, MatrixCallback<Integer> progress, MatrixCallback<Void> callback);
        void upload(UploadBlob uploadBlob, String token, String key, File file, MatrixCallback<Integer> progress, MatrixCallback<Void> callback);
    }

    private static class QiniuHelper implements UploadHelper {
        /**
         * One UploadManager per helper, reused across uploads.
         */
        private UploadManager qiniuManager;

        QiniuHelper() {
            this.qiniuManager = new UploadManager();
        }

        @Override
        public void upload(UploadBlob uploadBlob, String token, String key, byte[] data, MatrixCallback<Integer> progress, MatrixCallback<Void> callback) {
            qiniuManager.put(data,
                    key,
                    token,
                    buildUpCompletionHandler(callback),
                    buildUploadOptions(progress));
        }

        @Override
        public void upload(UploadBlob uploadBlob, String token, String key, File file, MatrixCallback<Integer> progress, MatrixCallback<Void> callback) {
            qiniuManager.put(file,
                    key,
                    token,
                    buildUpCompletionHandler(callback),
                    buildUploadOptions(progress));
        }

        private UploadOptions buildUploadOptions(final MatrixCallback<Integer> progress) {
            // Passes no extra params or MIME type, enables the CRC check, and adds a progress
            // relay and a cancellation signal.
            return new UploadOptions(
                    null,
                    null,
                    true,
                    new UpProgressHandler() {
                        @Override
                        public void progress(String key, double percent) {
                            // Progress is optional; the reported percent is cast to int, dropping
                            // any fraction.
                            if (progress != null) progress.success((int)percent);
                        }
                    },
                    new UpCancellationSignal() {
                        @Override
                        public boolean isCancelled() {
                            // Never cancelled, so a started upload cannot be stopped through this
                            // signal.
                            return false;
                        }
                    }
            );
        }

        private UpCompletionHandler buildUpCompletionHandler(final MatrixCallback<Void> callback) {
            return new UpCompletionHandler() {
                @Override
                public void complete(String key, ResponseInfo info, JSONObject res) {
                    // Failure is reported with error code 1999 and the response's error text.
                    if (info.isOK())
                        callback.success(null);
                    else {
                        callback.error(new MatrixError(1999, info.error));
                    }
                }
            };
        }
    }

    private static class AwsHelper implements UploadHelper {
        @Override
        public void upload(UploadBlob uploadBlob, String token, String key, byte[] data, MatrixCallback<Integer> progress, MatrixCallback<Void> callback) {
            BlobUtil.uploadBlob(token, buildHeaders(uploadBlob), data, progress, callback);
        }

        @Override
        public void upload(UploadBlob uploadBlob, String token, String key, File file, MatrixCallback<Integer> progress, MatrixCallback<Void> callback) {
            BlobUtil.uploadFile(token, buildHeaders(uploadBlob), file, progress, callback);
        }

        private Map<String,String> buildHeaders(UploadBlob uploadBlob) {
            Map<String,String> headers = new HashMap<>();
            // PUBLIC uploads get the public-read ACL header; every other access type sends an
            // empty header map.
            if (uploadBlob.accessType == UploadBlob.AccessType.PUBLIC)
                headers.put("x-amz-acl", "public-read");
            return headers;
        }
    }

    /**
     * Upload info reply: storeType selects the helper, bucket and name form the key, and uptoken
     * is passed on as the token.
     */
    private static class UploadInfoResult {
        private String storeType;
        private String bucket;
        private String name;
        private String uptoken;
    }
}
