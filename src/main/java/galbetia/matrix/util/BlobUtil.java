/*
 * The public methods adapt their targets to two private paths: downloads write a response body
 * into an okio Sink, either an in-memory Buffer or a file, and uploads send an UploadBody whose
 * open() supplies the bytes or the file afresh. Both paths copy through transfer in reads of up to
 * 8192 bytes and report percents from there. Both run on one shared OkHttp client with
 * HttpHelper's connect and read timeouts. Outcomes come from OkHttp's callback threads, except
 * that downloadFile reports a file it cannot open at once, on the calling thread.
 */
package galbetia.matrix.util;

import galbetia.matrix.MatrixCallback;
import galbetia.matrix.MatrixError;
import galbetia.matrix.service.HttpHelper;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.Buffer;
import okio.BufferedSink;
import okio.Okio;
import okio.Sink;
import okio.Source;

/**
 * Moves blob data straight to and from the storage URLs the cloud hands out: a GET to download,
 * a PUT with the given headers to upload. Progress goes to the progress callback, when there is
 * one, as whole percents; the outcome to the callback, on an OkHttp thread.
 */
public class BlobUtil {
    /**
     * Shared by every transfer so connections are pooled; only connect and read timeouts are set,
     * and the rest keep OkHttp's defaults.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .connectTimeout(HttpHelper.CONNECT_TIMEOUT_MS, TimeUnit.MILLISECONDS)
            .readTimeout(HttpHelper.READ_TIMEOUT_MS, TimeUnit.MILLISECONDS)
            .build();

    private BlobUtil() {
    }

    public static void downloadBlob(String url, MatrixCallback<Integer> progress, final MatrixCallback<byte[]> callback) {
        // Collects the whole body in memory; it is drained by readByteArray only on success, after
        // the copy and close have finished.
        final Buffer buffer = new Buffer();
        download(url, buffer, progress, new MatrixCallback<Void>() {
            @Override
            public void success(Void result) {
                callback.success(buffer.readByteArray());
            }

            @Override
            public void error(MatrixError error) {
                callback.error(error);
            }
        });
    }

    public static void downloadFile(String url, File outputFile, MatrixCallback<Integer> progress, MatrixCallback<Void> callback) {
        Sink sink;
        try {
            // Opening the file creates or truncates it before any network call, so a path that
            // cannot be opened fails without sending a request.
            sink = Okio.sink(outputFile);
        } catch (IOException e) {
            callback.error(new MatrixError(e));
            return;
        }
        // The sink is handed over here, and download closes it on every outcome.
        download(url, sink, progress, callback);
    }

    public static void uploadBlob(String url, Map<String, String> headers, final byte[] data,
                                  MatrixCallback<Integer> progress, MatrixCallback<Void> callback) {
        // data.length fixes both the Content-Length and the 100 percent mark; each open wraps the
        // same array in a new Buffer, so a repeated write sends it again from the start.
        upload(url, headers, new UploadBody(data.length, progress) {
            @Override
            Source open() {
                return new Buffer().write(data);
            }
        }, callback);
    }

    public static void uploadFile(String url, Map<String, String> headers, final File file,
                                  MatrixCallback<Integer> progress, MatrixCallback<Void> callback) {
        // file.length() is read once, when the call is made; a missing file gives 0, so transfer
        // reports no percents and open then throws, which reaches onFailure.
        upload(url, headers, new UploadBody(file.length(), progress) {
            @Override
            Source open() throws IOException {
                return Okio.source(file);
            }
        }, callback);
    }

    private static void download(String url, final Sink sink, final MatrixCallback<Integer> progress,
                                 final MatrixCallback<Void> callback) {
        CLIENT.newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // The sink is closed on failure too, so a file opened by downloadFile is released
                // even when no response arrives.
                closeQuietly(sink);
                callback.error(new MatrixError(e));
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    // A non-2xx status becomes a MatrixError carrying that status; it is caught
                    // below and passed on unchanged, and nothing is written to the sink.
                    if (!response.isSuccessful())
                        throw new MatrixError(response.code(), "Download failed: " + response.message());
                    // contentLength() is -1 when the server sends no length, and transfer then
                    // reports no percents.
                    transfer(response.body().source(), sink, response.body().contentLength(), progress);
                    // Closing before success pushes the last bytes into the file, so a close error
                    // is reported as an error instead of a success; finally then closes again and
                    // ignores any error.
                    sink.close();
                    callback.success(null);
                } catch (IOException e) {
                    callback.error(new MatrixError(e));
                } catch (MatrixError e) {
                    callback.error(e);
                } finally {
                    // Releases the connection whatever happened, including when the status check
                    // threw before the body was read.
                    response.close();
                    closeQuietly(sink);
                }
            }
        });
    }

    private static void upload(String url, Map<String, String> headers, RequestBody body, final MatrixCallback<Void> callback) {
        // headers must not be null: iterating a null map throws on the calling thread, before any
        // call is queued.
        Request.Builder builder = new Request.Builder().url(url).put(body);
        for (Map.Entry<String, String> e : headers.entrySet())
            builder.addHeader(e.getKey(), e.getValue());
        CLIENT.newCall(builder.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.error(new MatrixError(e));
            }

            @Override
            public void onResponse(Call call, Response response) {
                // Only the status code is needed, so the body is closed first; isSuccessful reads
                // just the code.
                response.close();
                if (response.isSuccessful())
                    callback.success(null);
                else
                    callback.error(new MatrixError(response.code(), "Upload failed: " + response.message()));
            }
        });
    }

    /**
     * Copies source into sink, reporting each new whole percent of total (when total is known).
     */
    private static void transfer(Source source, Sink sink, long total, MatrixCallback<Integer> progress) throws IOException {
        // Each read moves up to 8192 bytes into buffer, and write moves exactly that many on,
        // leaving buffer empty for the next read.
        Buffer buffer = new Buffer();
        long done = 0;
        int reported = -1;
        for (long read; (read = source.read(buffer, 8192)) != -1; ) {
            sink.write(buffer, read);
            done += read;
            // Example: a total of 20000 gives 40, 81 and then 100 after reads of 8192, 8192 and
            // 3616; a percent is sent only when it rises, so a read that crosses several percents
            // reports just the last.
            int percent = total > 0 ? (int) (done * 100 / total) : -1;
            if (progress != null && percent > reported) {
                reported = percent;
                progress.success(percent);
            }
        }
        // Flushes but does not close: the caller owns the sink.
        sink.flush();
    }

    private static void closeQuietly(Sink sink) {
        try {
            sink.close();
        } catch (IOException ignored) {
            // Nothing more can be done with a sink that fails to close.
        }
    }

    /**
     * A body that can be written more than once (OkHttp may retry), reading its data afresh each
     * time.
     */
    private abstract static class UploadBody extends RequestBody {
        /**
         * Used both as the Content-Length and as the total for percents.
         */
        private final long length;
        private final MatrixCallback<Integer> progress;

        UploadBody(long length, MatrixCallback<Integer> progress) {
            this.length = length;
            this.progress = progress;
        }

        abstract Source open() throws IOException;

        @Override
        public MediaType contentType() {
            // With no media type OkHttp adds no Content-Type of its own, so the caller's headers
            // decide it.
            return null;
        }

        @Override
        public long contentLength() {
            return length;
        }

        @Override
        public void writeTo(BufferedSink sink) throws IOException {
            // Opens a fresh source on each write and closes it even when the copy fails, so a
            // second write starts again from byte 0, and its percents start over as well.
            Source source = open();
            try {
                transfer(source, sink, length, progress);
            } finally {
                source.close();
            }
        }
    }
}
