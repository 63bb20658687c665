// Stand-in for the IoT cloud (test code, not the real cloud): see CloudStandIn.
package standin.cloud;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ServerSocketFactory;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

/**
 * STAND-IN for the IoT cloud the SDK and the robot app talk to (that cloud cannot be had here).
 * One MockWebServer on 127.0.0.1 serves the HTTP services at POST /{service}/v{n}/{api}, the
 * WebSocket gateway at /gateway, the blob storage at /blob/{bucket}/{name} and the region router
 * at /zc-global/v1/getRegion. All state is in memory and every answer is worked out from the
 * request and the calls before it. Test code: it is started in-process by tests, or on its own by
 * {@link #main}.
 */
public class CloudStandIn {

    /**
     * A service handler added by name: answers the api with an object sent back as the JSON
     * reply, or throws a CloudError. userId is the signed-in caller, or 0 when the call carried
     * no user signature (a call that needs a user should then throw error 3515).
     */
    public interface Service {
        Object handle(String api, JsonObject params, long userId, String subDomain) throws CloudError;
    }

    /**
     * An error answer: {"errorCode": code, "error": message}.
     */
    public static class CloudError extends Exception {
        public final int code;

        public CloudError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /**
     * A user bound to a device, as binding state reports it.
     */
    public static class BoundUser {
        public final long userId;
        public final String nickName;
        public final String phone;

        BoundUser(long userId, String nickName, String phone) {
            this.userId = userId;
            this.nickName = nickName;
            this.phone = phone;
        }
    }

    static final int BAD_PARAM = 3001;
    static final int NO_SUCH_API = 3002;
    static final int NOT_ALLOWED = 3003;
    static final int TOKEN_INVALID = 3515;

    static final Gson GSON = new Gson();

    /** One call of an HTTP service, with its user already checked. */
    static final class Call {
        final String api;
        final JsonObject params;
        final byte[] content;
        final long userId;
        final String subDomain;
        final String majorDomain;

        Call(String api, JsonObject params, byte[] content, long userId, String subDomain, String majorDomain) {
            this.api = api;
            this.params = params;
            this.content = content;
            this.userId = userId;
            this.subDomain = subDomain;
            this.majorDomain = majorDomain;
        }

        long user() throws CloudError {
            if (userId == 0) throw new CloudError(TOKEN_INVALID, "A signed-in user is required");
            return userId;
        }

        boolean has(String name) {
            return params.has(name) && !params.get(name).isJsonNull();
        }

        String optString(String name) {
            return has(name) ? params.get(name).getAsString() : null;
        }

        String string(String name) throws CloudError {
            String value = optString(name);
            if (value == null || value.isEmpty()) throw new CloudError(BAD_PARAM, name + " is required");
            return value;
        }

        long number(String name) throws CloudError {
            string(name);
            try {
                return params.get(name).getAsLong();
            } catch (RuntimeException e) {
                throw new CloudError(BAD_PARAM, name + " must be a number");
            }
        }

        JsonObject object(String name) throws CloudError {
            if (!has(name) || !params.get(name).isJsonObject())
                throw new CloudError(BAD_PARAM, name + " must be an object");
            return params.getAsJsonObject(name);
        }
    }

    interface Handler {
        Object handle(Call call) throws CloudError;
    }

    private static final Logger SERVER_LOG = Logger.getLogger(MockWebServer.class.getName());

    private final MockWebServer server = new MockWebServer();
    private final List<TrackedSocket> sockets = new CopyOnWriteArrayList<>();
    private final Map<String, Handler> services = new HashMap<>();
    final Accounts accounts = new Accounts();
    final Devices devices = new Devices(this);
    final Gateway gateway = new Gateway(this);
    final Blobs blobs = new Blobs(this);

    public CloudStandIn() {
        SERVER_LOG.setLevel(Level.WARNING);
        services.put("zc-account", accounts);
        services.put("zc-bind", devices);
        services.put("zc-product", devices::product);
        services.put("zc-ota", devices::ota);
        services.put("zc-device-service", devices::deviceService);
        services.put("zc-warehouse", devices::wareHouse);
        services.put("zc-timer-task", new Timers(this));
        services.put("zc-blobstore", blobs);
        services.put("zc-feedback", Extras::feedback);
        services.put("zc-pm25", Extras::weather);
        services.put("zc-global", call -> Extras.region(call, this));
        addService("raymondService", new RaymondService(this));
        server.setServerSocketFactory(new TrackingServerSocketFactory());
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return CloudStandIn.this.dispatch(request);
            }
        });
    }

    // ---- public API ----

    /** Starts on 127.0.0.1 at port (0 picks a free one). */
    public void start(int port) throws IOException {
        server.start(InetAddress.getByName("127.0.0.1"), port);
    }

    public void shutdown() throws IOException {
        server.shutdown();
    }

    /** Base URL of the HTTP services (the SDK's galbetia.router and galbetia.region.router). */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getPort();
    }

    /** URL of the WebSocket gateway (the SDK's galbetia.gateway). */
    public String gatewayUrl() {
        return "ws://127.0.0.1:" + server.getPort() + "/gateway";
    }

    /**
     * Lifetimes of access and refresh tokens. They count from each token's issue and apply at
     * each check, so shortening them also ends tokens issued before.
     */
    public synchronized void setTokenLifetime(long accessMillis, long refreshMillis) {
        accounts.accessLifetime = accessMillis;
        accounts.refreshLifetime = refreshMillis;
    }

    /** The last verify code sent to account, or null. Also served at GET /standin/verifyCode?account=. */
    public synchronized String lastVerifyCode(String account) {
        return accounts.verifyCodes.get(account);
    }

    /** Makes a device known to the cloud (online, unbound) and returns its device id. */
    public synchronized long registerDevice(String subDomain, String physicalDeviceId, String aesKey) {
        return devices.register(subDomain, physicalDeviceId, aesKey);
    }

    /** The device reports properties: they are merged into its state and pushed to subscribers. */
    public synchronized void pushProperty(long deviceId, Map<String, ?> values) throws CloudError {
        devices.report(devices.find(deviceId), GSON.toJsonTree(values).getAsJsonObject());
    }

    /** The device goes online or offline; subscribers of its status hear of it. */
    public synchronized void pushOnline(long deviceId, boolean online) throws CloudError {
        devices.setOnline(devices.find(deviceId), online);
    }

    /** Until when (ms since the epoch) the device was last asked to report fast, or 0. */
    public synchronized long fastReportUntil(String physicalDeviceId) {
        return devices.byPhysicalId(physicalDeviceId).fastReportUntil;
    }

    /** A record of className changed by opType; pushed to the subscribers of that class and type. */
    public synchronized void pushClassData(String className, int opType, Map<String, ?> data) {
        gateway.pushClassData(className, opType, GSON.toJsonTree(data));
    }

    /** Pushes value to the subscribers of the custom topic (subDomain, type, key). */
    public synchronized void pushCustomData(String subDomain, String type, String key, Map<String, ?> value) {
        gateway.push(Gateway.CUSTOM_DATA, subDomain, type, key, GSON.toJsonTree(value));
    }

    /**
     * Drops every live WebSocket connection at once, as a network failure would: reset, or ended
     * without a close frame.
     */
    public void dropConnections(boolean reset) throws IOException {
        gateway.drop(sockets, reset);
    }

    /** The gateway closes every live WebSocket connection with the normal close code, 1000. */
    public void closeConnections() {
        gateway.close();
    }

    /** Adds (or replaces) the service answered at /{name}/v{n}/{api}. */
    public synchronized void addService(String name, final Service service) {
        services.put(name, call -> service.handle(call.api, call.params, call.userId, call.subDomain));
    }

    /** The owner of the device with this physical id, or null when it is unbound or unknown. */
    public synchronized BoundUser owner(String physicalDeviceId) {
        Devices.Device device = devices.byPhysicalId(physicalDeviceId);
        return device == null || device.owner == 0 ? null : accounts.boundUser(device.owner);
    }

    /** The users the device with this physical id is shared with (its owner not among them). */
    public synchronized List<BoundUser> sharedUsers(String physicalDeviceId) {
        List<BoundUser> users = new ArrayList<>();
        Devices.Device device = devices.byPhysicalId(physicalDeviceId);
        if (device != null) {
            for (long userId : device.users) users.add(accounts.boundUser(userId));
        }
        return users;
    }

    /** Ends a share; false when the device is unknown or not shared with that user. */
    public synchronized boolean unshare(String physicalDeviceId, long userId) {
        Devices.Device device = devices.byPhysicalId(physicalDeviceId);
        return device != null && device.users.remove(userId);
    }

    /**
     * Starts the stand-in on the port given (default 8080), registers one device to bind
     * (sub-domain "robot", physical id "0000A1B2C3D4", AES key "0123456789abcdef": the device
     * stand-in's README command) and prints its addresses.
     */
    public static void main(String[] args) throws Exception {
        CloudStandIn cloud = new CloudStandIn();
        cloud.start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        long deviceId = cloud.registerDevice("robot", "0000A1B2C3D4", "0123456789abcdef");
        System.out.println("Cloud stand-in running (Ctrl-C stops it)");
        System.out.println("  galbetia.router=" + cloud.baseUrl());
        System.out.println("  galbetia.region.router=" + cloud.baseUrl());
        System.out.println("  galbetia.gateway=" + cloud.gatewayUrl());
        System.out.println("  verify codes: GET " + cloud.baseUrl() + "/standin/verifyCode?account=...");
        System.out.println("  device: subDomain robot, physicalDeviceId 0000A1B2C3D4, deviceId " + deviceId);
        Thread.currentThread().join();
    }

    // ---- HTTP ----

    private MockResponse dispatch(RecordedRequest request) {
        HttpUrl url = request.getRequestUrl();
        List<String> path = url.pathSegments();
        String method = request.getMethod();
        if (path.size() == 1 && path.get(0).equals("gateway"))
            return new MockResponse().withWebSocketUpgrade(gateway.newSession());
        if (path.size() == 3 && path.get(0).equals("blob"))
            return blobs.transfer(method, path.get(1), path.get(2), url.queryParameter("ticket"), request.getBody());
        if ("GET".equals(method) && url.encodedPath().equals("/standin/verifyCode")) {
            String code = lastVerifyCode(url.queryParameter("account"));
            return code == null ? new MockResponse().setResponseCode(404) : new MockResponse().setBody(code);
        }
        if (!"POST".equals(method) || path.size() != 3 || !path.get(1).matches("v\\d+"))
            return new MockResponse().setResponseCode(404);
        try {
            Object reply;
            synchronized (this) {
                reply = serve(path.get(0), path.get(2), request);
            }
            MockResponse response = new MockResponse().setHeader("X-Zc-Msg-Name", "X-Zc-Ack");
            if (reply instanceof byte[])
                return response.setHeader("Content-Type", "application/octet-stream").setBody(new Buffer().write((byte[]) reply));
            return response.setHeader("Content-Type", "application/x-zc-object")
                    .setBody(reply == null ? "{}" : GSON.toJson(reply));
        } catch (CloudError e) {
            JsonObject error = new JsonObject();
            error.addProperty("errorCode", e.code);
            error.addProperty("error", e.getMessage());
            return new MockResponse().setHeader("X-Zc-Msg-Name", "X-Zc-Err")
                    .setHeader("Content-Type", "application/x-zc-object").setBody(error.toString());
        }
    }

    private Object serve(String serviceName, String api, RecordedRequest request) throws CloudError {
        Handler service = services.get(serviceName);
        if (service == null) throw new CloudError(NO_SUCH_API, "No service " + serviceName);
        String majorDomain = request.getHeader("X-Zc-Major-Domain");
        if (majorDomain == null || majorDomain.isEmpty())
            throw new CloudError(BAD_PARAM, "X-Zc-Major-Domain is required");
        byte[] body = request.getBody().readByteArray();
        String type = request.getHeader("Content-Type");
        JsonObject params = new JsonObject();
        byte[] content = null;
        if (type != null && type.startsWith("application/octet-stream")) {
            content = body;
            HttpUrl url = request.getRequestUrl();
            for (String name : url.queryParameterNames()) params.addProperty(name, url.queryParameter(name));
        } else if (body.length > 0) {
            JsonElement parsed = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
            if (!parsed.isJsonObject()) throw new CloudError(BAD_PARAM, "The body must be a JSON object");
            params = parsed.getAsJsonObject();
        }
        boolean refresh = serviceName.equals("zc-account") && api.equals("updateAccessToken");
        long userId = request.getHeader("X-Zc-User-Signature") == null ? 0 : accounts.verify(
                request.getHeader("X-Zc-User-Id"), request.getHeader("X-Zc-Timestamp"),
                request.getHeader("X-Zc-Timeout"), request.getHeader("X-Zc-Nonce"),
                request.getHeader("X-Zc-User-Signature"), refresh);
        return service.handle(new Call(api, params, content, userId, request.getHeader("X-Zc-Sub-Domain"), majorDomain));
    }

    // ---- helpers for the services ----

    /** A JSON object of alternating names and values. */
    static JsonObject json(Object... namesAndValues) {
        JsonObject object = new JsonObject();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            Object value = namesAndValues[i + 1];
            object.add((String) namesAndValues[i], value instanceof JsonElement ? (JsonElement) value : GSON.toJsonTree(value));
        }
        return object;
    }

    /** "yyyy-MM-dd HH:mm:ss" in UTC (utc) or in this JVM's zone. */
    static String time(long millis, boolean utc) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        if (utc) format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    // ---- connection tracking, so that dropConnections can reset WebSocket connections ----

    /** Remembers the thread that reads it: MockWebServer serves each connection on one thread. */
    static final class TrackedSocket extends Socket {
        volatile Thread reader;

        @Override
        public InputStream getInputStream() throws IOException {
            reader = Thread.currentThread();
            return super.getInputStream();
        }
    }

    private final class TrackingServerSocketFactory extends ServerSocketFactory {
        @Override
        public ServerSocket createServerSocket() throws IOException {
            return new ServerSocket() {
                @Override
                public Socket accept() throws IOException {
                    TrackedSocket socket = new TrackedSocket();
                    implAccept(socket);
                    sockets.removeIf(Socket::isClosed);
                    sockets.add(socket);
                    return socket;
                }
            };
        }

        @Override
        public ServerSocket createServerSocket(int port) {
            throw new UnsupportedOperationException();
        }

        @Override
        public ServerSocket createServerSocket(int port, int backlog) {
            throw new UnsupportedOperationException();
        }

        @Override
        public ServerSocket createServerSocket(int port, int backlog, InetAddress address) {
            throw new UnsupportedOperationException();
        }
    }
}
