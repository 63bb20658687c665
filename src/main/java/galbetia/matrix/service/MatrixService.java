package galbetia.matrix.service;

import galbetia.matrix.MatrixCallback;
import galbetia.matrix.MatrixError;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import okhttp3.HttpUrl;

/**
 * One cloud service, reached at {router}/{name}/v{version}/{api}. Every call passes through
 * MatrixCore's HttpInterceptor: start before it is sent, then success or error with its outcome.
 * Asynchronous calls start on a background thread, because start may block to refresh a token,
 * and report on an OkHttp thread.
 */
public class MatrixService {

    /**
     * Checks a URL's server before a request goes to it; throws to stop the request.
     */
    public interface SSLValidator {
        /**
         * Runs before the request is sent. Any exception it throws keeps the request from going
         * out.
         */
        void validate(String url) throws IOException, GeneralSecurityException;
    }

    /**
     * Wraps every call. The defaults pass the request and its outcome through unchanged.
     */
    public static class HttpInterceptor {
        public StringRequest start(MatrixService service, StringRequest request, MatrixCallback<String> origin) {
            return request;
        }

        public BinaryRequest start(MatrixService service, BinaryRequest request, MatrixCallback<byte[]> origin) {
            return request;
        }

        public void success(MatrixService service, StringRequest request, MatrixCallback<String> origin, String response) {
            origin.success(response);
        }

        public void error(MatrixService service, StringRequest request, MatrixCallback<String> origin, MatrixError e) {
            origin.error(e);
        }

        public void success(MatrixService service, BinaryRequest request, MatrixCallback<byte[]> origin, byte[] response) {
            origin.success(response);
        }

        public void error(MatrixService service, BinaryRequest request, MatrixCallback<byte[]> origin, MatrixError e) {
            origin.error(e);
        }
    }

    /**
     * One HTTP client for all services, so connections are pooled.
     */
    private static final HttpHelper HTTP = HttpHelper.of(false, null);

    /**
     * Runs the starts of asynchronous calls one at a time, in the order they were made. A start
     * that blocks delays every start after it. The thread is a daemon, so it never keeps the JVM
     * alive.
     */
    private static final ExecutorService STARTER = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "MatrixService");
            thread.setDaemon(true);
            return thread;
        }
    });

    private final String name;
    private final int version;

    public MatrixService(String name, int version) {
        this.name = name;
        this.version = version;
    }

    /**
     * The URL of an API of this service; params, when given, go into its query.
     */
    public String apiUrl(String apiName, Map<String, Object> params) {
        HttpUrl.Builder builder = HttpUrl.get(MatrixCore.sConfiguration.getRouterAddress()).newBuilder()
                .addPathSegment(name)
                .addPathSegment("v" + version)
                .addPathSegment(apiName);
        if (params != null) {
            for (Map.Entry<String, Object> e : params.entrySet())
                builder.addQueryParameter(e.getKey(), String.valueOf(e.getValue()));
        }
        return builder.build().toString();
    }

    /**
     * Sends the request on the calling thread and returns the reply body. Only the interceptor's
     * start applies: an error it reports is thrown, and the call's own error is thrown unchanged.
     */
    public String request(StringRequest request) throws MatrixError {
        // There is no caller callback here, so anything start reports as success is dropped. Only
        // its error is kept, and it is thrown.
        StartCallback<String> start = new StartCallback<>(null);
        StringRequest started = MatrixCore.sInterceptor.start(this, request, start);
        if (start.error != null)
            throw start.error;
        return HTTP.commit(this, started);
    }

    public void requestAsync(String apiName, Map<String, Object> params, MatrixCallback<String> callback) {
        requestAsync(new ServiceApi(apiName), params, callback);
    }

    public void requestAsync(ServiceApi api, Map<String, Object> params, MatrixCallback<String> callback) {
        requestAsync(new StringRequest(api, params), callback);
    }

    public void requestAsync(ServiceApi api, String subDomain, Map<String, Object> params, MatrixCallback<String> callback) {
        requestAsync(new StringRequest(api, subDomain, params), callback);
    }

    public void requestAsync(final StringRequest request, final MatrixCallback<String> callback) {
        // Read now, so a later MatrixCore.init does not change which interceptor wraps this call.
        final HttpInterceptor interceptor = MatrixCore.sInterceptor;
        STARTER.execute(new Runnable() {
            @Override
            public void run() {
                StartCallback<String> start = new StartCallback<>(callback);
                // Runs on STARTER, not on the caller's thread, so a start that blocks to refresh a
                // token never blocks the caller.
                final StringRequest started = interceptor.start(MatrixService.this, request, start);
                // An error in start has reached the caller already: the request is not sent.
                if (start.error != null)
                    return;
                // The reply goes through the same interceptor, with the request start returned.
                HTTP.commitAsync(MatrixService.this, started, new MatrixCallback<String>() {
                    @Override
                    public void success(String result) {
                        interceptor.success(MatrixService.this, started, callback, result);
                    }

                    @Override
                    public void error(MatrixError error) {
                        interceptor.error(MatrixService.this, started, callback, error);
                    }
                });
            }
        });
    }

    public void requestAsync(final BinaryRequest request, final MatrixCallback<byte[]> callback) {
        final HttpInterceptor interceptor = MatrixCore.sInterceptor;
        STARTER.execute(new Runnable() {
            @Override
            public void run() {
                StartCallback<byte[]> start = new StartCallback<>(callback);
                final BinaryRequest started = interceptor.start(MatrixService.this, request, start);
                // An error in start has reached the caller already: the request is not sent.
                if (start.error != null)
                    return;
                HTTP.commitAsync(MatrixService.this, started, new MatrixCallback<byte[]>() {
                    @Override
                    public void success(byte[] result) {
                        interceptor.success(MatrixService.this, started, callback, result);
                    }

                    @Override
                    public void error(MatrixError error) {
                        interceptor.error(MatrixService.this, started, callback, error);
                    }
                });
            }
        });
    }

    /**
     * Hands what the interceptor's start reports on to the caller, if any, and keeps its error.
     */
    private static class StartCallback<T> implements MatrixCallback<T> {
        /**
         * Null on the synchronous path, where the error is thrown instead of reported.
         */
        private final MatrixCallback<T> origin;
        private MatrixError error;

        StartCallback(MatrixCallback<T> origin) {
            this.origin = origin;
        }

        @Override
        public void success(T result) {
            if (origin != null)
                origin.success(result);
        }

        @Override
        public void error(MatrixError error) {
            // Kept so the caller of start can tell afterwards that the request must not be sent.
            this.error = error;
            if (origin != null)
                origin.error(error);
        }
    }
}
