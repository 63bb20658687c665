/*
 * Sends POST requests to the service API and turns the replies into strings or byte arrays. The
 * factory picks one of two transports. One uses HttpsURLConnection and starts a new thread for
 * each async call; the other uses a single OkHttpClient and OkHttp's enqueue. Both get the URL
 * from service.apiUrl, run the optional SSL validator on it, copy the request headers, and send
 * raw content, a JSON object of params, or an empty body. Each reply is first checked for the ack
 * message header, and a JSON-encoded MatrixError is thrown if it is missing. Its content type is
 * then matched against the types allowed for the result kind.
 */
package galbetia.matrix.service;

import galbetia.matrix.MatrixCallback;
import galbetia.matrix.MatrixError;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.BufferedSource;
import okio.Okio;

public abstract class HttpHelper {

    /**
     * The two transports read these at different times. The connection transport reads both on
     * every request, while the OkHttp transport copies them into its client when the helper is
     * built, so later changes only reach helpers created afterwards.
     */
    public static int CONNECT_TIMEOUT_MS = 5000;
    public static int READ_TIMEOUT_MS = 5000;

    /**
     * true picks the HttpsURLConnection transport and false the OkHttp one; a null validator means
     * URLs go unchecked.
     */
    public static HttpHelper of(boolean useConnection, MatrixService.SSLValidator validator) {
        HttpHelper helper;
        if (useConnection) helper = new ConnectionHelper();
        else helper = new RequestHelper();
        helper.sslValidator = validator;

        return helper;
    }

    /**
     * Set once by of. Both transports consult it just before the URL is used, and a
     * GeneralSecurityException it throws is wrapped in MatrixError.
     */
    protected MatrixService.SSLValidator sslValidator;

    public abstract String commit(MatrixService service, StringRequest request) throws MatrixError;
    public abstract void commitAsync(MatrixService service, StringRequest request, MatrixCallback<String> callback);
    public abstract void commitAsync(MatrixService service, BinaryRequest request, MatrixCallback<byte[]> callback);

    private static class ConnectionHelper extends HttpHelper {

        /**
         * Blocks the calling thread. Only status 200 counts: any other, say 404, becomes
         * MatrixError(404, "Http error") without the body being read. A 200 still has to pass the
         * ack check and the content-type check.
         */
        @Override
        public String commit(MatrixService service, StringRequest request) throws MatrixError {
            try {
                HttpsURLConnection connection = buildConnection(service, request);
                connectWithBody(connection, request);

                int resCode = connection.getResponseCode();
                if (resCode == 200) return parseStringConnection(connection);
                else throw new MatrixError(resCode, "Http error");

            } catch (IOException | GeneralSecurityException e) {
                throw new MatrixError(e);
            }
        }

        /**
         * Each call starts a new, unpooled thread, and the callback runs on that thread, not on
         * the caller's.
         */
        @Override
        public void commitAsync(final MatrixService service, final StringRequest stringRequest, final MatrixCallback<String> callback) {
            new Thread() {
                @Override
                public void run() {
                    try {
                        String res = commit(service, stringRequest);
                        callback.success(res);
                    } catch (MatrixError error) {
                        callback.error(error);
                    }
                }
            }.start();
        }

        /**
         * Same steps as commit, inlined because the result is bytes rather than a string.
         */
        @Override
        public void commitAsync(final MatrixService service, final BinaryRequest binaryRequest, final MatrixCallback<byte[]> callback) {
            new Thread() {
                @Override
                public void run() {
                    try {
                        HttpsURLConnection connection = buildConnection(service, binaryRequest);
                        connectWithBody(connection, binaryRequest);

                        int resCode = connection.getResponseCode();
                        if (resCode == 200) 
                            callback.success(parseConnection(connection));
                        else callback.error(new MatrixError(resCode, "Http error"));
                    } catch (IOException | GeneralSecurityException e) {
                        callback.error(new MatrixError(e));
                    } catch (MatrixError e) {
                        callback.error(e);
                    }
                }
            }.start();
        }

        private HttpsURLConnection buildConnection(MatrixService service, MatrixRequest request) throws IOException, GeneralSecurityException {
            // Params go to apiUrl only when raw content fills the body; otherwise connectWithBody
            // sends them as the JSON body, so they never go out twice.
            String url = service.apiUrl(request.api.name, request.content != null ? request.param : null);
            // Validation happens before any socket is opened.
            if (sslValidator != null) sslValidator.validate(url);
            // The cast requires apiUrl to yield an https URL.
            HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);

            // Request properties must be set before connect, which connectWithBody calls later.
            for (Map.Entry<String, String> e : request.headers.entrySet())
                connection.setRequestProperty(e.getKey(), e.getValue());

            return connection;
        }

        private void connectWithBody(HttpURLConnection connection, MatrixRequest request) throws IOException {
                // Raw content takes precedence over params, and params become a JSON object only
                // when the map is non-empty. Example: params {"a":1} give the 7-byte body {"a":1}
                // and Content-Length 7.
                byte[] body = null;
                if (request.content != null) body = request.content;
                else if (request.param != null && request.param.size() > 0)
                    body = new Gson().toJson(request.param).getBytes();

                if (body != null) {
                    connection.setRequestProperty(MatrixHeader.HEADER_CONTENT_LENGTH, String.valueOf(body.length));
                    // Raw content is always labelled octet-stream here, whatever
                    // request.contentType says; JSON params use request.contentType.
                    connection.setRequestProperty(MatrixHeader.HEADER_CONTENT_TYPE, request.content != null
                            ? MatrixHeader.TYPE_STREAM : request.contentType);
                    // setDoOutput must come before connect, or getOutputStream is refused.
                    connection.setDoOutput(true);
                    connection.connect();

                    OutputStream os = connection.getOutputStream();
                    os.write(body);
                    os.flush();
                    os.close();
                } else {
                    // With nothing to send, the POST still goes out, with zero length and an empty
                    // content type.
                    connection.setRequestProperty(MatrixHeader.HEADER_CONTENT_LENGTH, "0");
                    connection.setRequestProperty(MatrixHeader.HEADER_CONTENT_TYPE, "");
                    connection.connect();
                }
        }

        /**
         * ensureBody runs first, so a non-ack error payload wins over a content-type mismatch. The
         * type must match exactly, so one carrying parameters such as a charset suffix gives
         * MatrixError 1999.
         */
        private String parseStringConnection(HttpURLConnection connection) throws IOException, MatrixError {
            byte[] resBody = ensureBody(connection);
            String contentType = connection.getContentType();
            if (contentType.equals(MatrixHeader.TYPE_ZC_OBJECT) || contentType.equals(MatrixHeader.TYPE_JSON))
                return new String(resBody);
            else throw new MatrixError(1999, "Invalid Payload Format");
        }

        /**
         * Unlike the string parser, this accepts octet-stream or x-zc-object and returns the bytes
         * unchanged.
         */
        private byte[] parseConnection(HttpURLConnection connection) throws IOException, MatrixError {
            byte[] resBody = ensureBody(connection);
            String contentType = connection.getContentType();
            if (contentType.equals(MatrixHeader.TYPE_STREAM) || contentType.equals(MatrixHeader.TYPE_ZC_OBJECT))
                return resBody;
            else throw new MatrixError(1999, "Invalid Payload Format");
        }

        // Reads the whole body; a response that is not an ack carries a JSON-encoded error (a body
        // that is no JSON, such as an error page, gives 1999)
        private byte[] ensureBody(HttpURLConnection connection) throws IOException, MatrixError {
            BufferedSource buffer = null;
            byte[] resBody;
            try {
                // The whole stream is buffered before the header check, so the same bytes serve
                // either as the result or as the error JSON. The finally block closes the source
                // on every path.
                buffer = Okio.buffer(Okio.source(connection.getInputStream()));
                resBody = buffer.readByteArray();
            } finally {
                if (buffer != null)
                    buffer.close();
            }

            // A missing message-name header gives null, which also fails this comparison.
            if (!MatrixHeader.MSG_ACK.equals(connection.getHeaderField(MatrixHeader.KEY_MSG_NAME)))
                try {
                    // The deserialized MatrixError is itself thrown, carrying whatever fields the
                    // server encoded.
                    throw new Gson().fromJson(new String(resBody), MatrixError.class);
                } catch (JsonSyntaxException e) {
                    throw new MatrixError(e);
                }

            return resBody;
        }
    }

    private static class RequestHelper extends HttpHelper {

        /**
         * One client per helper, so every call made through it shares the same OkHttp connection
         * pool and dispatcher.
         */
        private OkHttpClient httpClient = new OkHttpClient.Builder()
                .connectTimeout(CONNECT_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                .readTimeout(READ_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                .build();

        private Request buildRequest(MatrixService service, MatrixRequest request) throws IOException, GeneralSecurityException {
            Request.Builder builder = new Request.Builder();

            // As in the connection transport, params reach apiUrl only alongside raw content.
            String url = service.apiUrl(request.api.name, request.content != null ? request.param : null);
            if (sslValidator != null) sslValidator.validate(url);
            builder.url(url);

            // addHeader appends instead of replacing.
            for (Map.Entry<String, String> e : request.headers.entrySet())
                builder.addHeader(e.getKey(), e.getValue());

            // Raw content keeps request.contentType here, whereas the connection transport forces
            // octet-stream. If MediaType.parse cannot parse the type it returns null, and the body
            // goes out without a media type. With neither content nor params, an empty POST body
            // with no media type is sent.
            if (request.content != null)
                builder.post(RequestBody.create(MediaType.parse(request.contentType), request.content));
            else if (request.param != null && request.param.size() > 0) {
                byte[] body = new Gson().toJson(request.param).getBytes();
                builder.post(RequestBody.create(MediaType.parse(request.contentType), body));
            } else builder.post(RequestBody.create(null, ""));

            return builder.build();
        }

        /**
         * execute blocks the calling thread. Build and network failures are wrapped in
         * MatrixError, while server error payloads come from ensureBody.
         */
        @Override
        public String commit(MatrixService service, StringRequest request) throws MatrixError {
            try {
                Request call = buildRequest(service, request);
                return parseStringResponse(httpClient.newCall(call).execute());
            } catch (IOException | GeneralSecurityException e) {
                throw new MatrixError(e);
            }
        }

        /**
         * A build failure is reported on the caller's thread before this returns. Network failures
         * and responses reach the callback on an OkHttp dispatcher thread, so callers must not
         * assume which thread runs it.
         */
        @Override
        public void commitAsync(MatrixService service, StringRequest stringRequest, final MatrixCallback<String> callback) {
            Request request;

            try {
                request = buildRequest(service, stringRequest);
            } catch (IOException | GeneralSecurityException e) {
                callback.error(new MatrixError(e));
                return;
            }

            httpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    callback.error(new MatrixError(e));
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try {
                        callback.success(parseStringResponse(response));
                    } catch (MatrixError error) {
                        callback.error(error);
                    }
                }
            });
        }

        /**
         * MediaType.toString keeps any parameters, so "text/json; charset=utf-8" fails the exact
         * comparison.
         */
        private String parseStringResponse(Response response) throws IOException, MatrixError {
            ResponseBody resBodyObj = ensureBody(response);
            String contentType = resBodyObj.contentType().toString();
            if (contentType.equals(MatrixHeader.TYPE_ZC_OBJECT) || contentType.equals(MatrixHeader.TYPE_JSON))
                return resBodyObj.string();
            else throw new MatrixError(1999, "Invalid Payload Format");
        }

        /**
         * Mirrors the string variant; only the parser differs.
         */
        @Override
        public void commitAsync(MatrixService service, BinaryRequest binaryRequest, final MatrixCallback<byte[]> callback) {
            Request request;

            try {
                request = buildRequest(service, binaryRequest);
            } catch (IOException | GeneralSecurityException e) {
                callback.error(new MatrixError(e));
                return;
            }

            httpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    callback.error(new MatrixError(e));
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try {
                        callback.success(parseResponse(response));
                    } catch (MatrixError error) {
                        callback.error(error);
                    }
                }
            });
        }

        /**
         * Only octet-stream is accepted here, whereas the connection transport also takes
         * x-zc-object for binary results.
         */
        private byte[] parseResponse(Response response) throws IOException, MatrixError {
            ResponseBody resBodyObj = ensureBody(response);
            String contentType = resBodyObj.contentType().toString();
            if (contentType.equals(MatrixHeader.TYPE_STREAM))
                return resBodyObj.bytes();
            else throw new MatrixError(1999, "Invalid Payload Format");
        }

        // A response that is not an ack carries a JSON-encoded error (a body that is no JSON, such as
        // an error page, gives 1999)
        private ResponseBody ensureBody(Response response) throws MatrixError, IOException {
            // On an ack the body is returned unread, because an OkHttp body can be consumed only
            // once and the caller reads it through string or bytes.
            ResponseBody resBodyObj = response.body();
            if (!MatrixHeader.MSG_ACK.equals(response.header(MatrixHeader.KEY_MSG_NAME)))
                try {
                    throw new Gson().fromJson(response.body().string(), MatrixError.class);
                } catch (JsonSyntaxException e) {
                    throw new MatrixError(e);
                }

            return resBodyObj;
        }
    }
}
