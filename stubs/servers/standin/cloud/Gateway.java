// Stand-in for the IoT cloud (test code, not the real cloud): see CloudStandIn.
package standin.cloud;

import static standin.cloud.CloudStandIn.GSON;
import static standin.cloud.CloudStandIn.NO_SUCH_API;
import static standin.cloud.CloudStandIn.TOKEN_INVALID;
import static standin.cloud.CloudStandIn.json;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * STAND-IN for the cloud's WebSocket gateway: a connection signs in with loginWithSign, keeps
 * alive with heartbeat and subscribes to topics; pushed deviceData, classData and customData
 * frames go to the connections subscribed to them.
 */
final class Gateway {
    static final String DEVICE_DATA = "deviceData";
    static final String CUSTOM_DATA = "customData";

    private final CloudStandIn cloud;
    private final List<Session> sessions = new CopyOnWriteArrayList<>();

    Gateway(CloudStandIn cloud) {
        this.cloud = cloud;
    }

    /** One connection; made on the thread that serves it. */
    final class Session extends WebSocketListener {
        final Thread thread = Thread.currentThread();
        final Set<String> topics = new HashSet<>();
        WebSocket socket;
        long userId;

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            socket = webSocket;
            sessions.add(this);
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            JsonObject frame = JsonParser.parseString(text).getAsJsonObject();
            JsonObject header = frame.getAsJsonObject("header");
            String name = header.get("X-Zc-Msg-Name").getAsString();
            JsonObject payload;
            synchronized (cloud) {
                try {
                    answer(this, name, header, frame.get("payload"));
                    payload = new JsonObject();
                } catch (CloudStandIn.CloudError e) {
                    payload = json("errorCode", e.code, "error", e.getMessage());
                }
            }
            webSocket.send(GSON.toJson(json("header", json("X-Zc-Msg-Name", name, "X-Zc-Seq-Id", header.get("X-Zc-Seq-Id")),
                    "payload", payload)));
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            sessions.remove(this);
            webSocket.close(1000, null);
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            sessions.remove(this);
        }
    }

    /** Closes every session's WebSocket with the normal code, 1000; its pushes end at once. */
    void close() {
        for (Session session : sessions) {
            sessions.remove(session);
            session.socket.close(1000, "Closed by the gateway");
        }
    }

    Session newSession() {
        return new Session();
    }

    private void answer(Session session, String name, JsonObject header, JsonElement payload) throws CloudStandIn.CloudError {
        if (name.equals("loginWithSign")) {
            session.userId = cloud.accounts.verify(text(header, "X-Zc-User-Id"), text(header, "X-Zc-Timestamp"),
                    text(header, "X-Zc-Timeout"), text(header, "X-Zc-Nonce"), text(header, "X-Zc-User-Signature"), false);
            return;
        }
        if (session.userId == 0) throw new CloudStandIn.CloudError(TOKEN_INVALID, "Sign in with loginWithSign first");
        if (name.equals("heartbeat")) return;
        if (!name.equals("subscribe") && !name.equals("unSubscribe"))
            throw new CloudStandIn.CloudError(NO_SUCH_API, "No frame " + name);
        String subDomain = text(header, "X-Zc-Sub-Domain");
        String type = payload.getAsJsonObject().get("type").getAsString();
        JsonElement key = payload.getAsJsonObject().get("key");
        if (type.equals("zc-property") || type.equals("zc-status")) {
            Devices.Device device = cloud.devices.access(session.userId, cloud.devices.find(Long.parseLong(key.getAsString())));
            if (!device.subDomain.equals(subDomain))
                throw new CloudStandIn.CloudError(CloudStandIn.BAD_PARAM, "Device " + device.id + " is not in " + subDomain);
        }
        if (name.equals("subscribe")) session.topics.add(topic(subDomain, type, key));
        else session.topics.remove(topic(subDomain, type, key));
    }

    private static String text(JsonObject header, String name) {
        return header.has(name) ? header.get(name).getAsString() : null;
    }

    private static String topic(String subDomain, String type, JsonElement key) {
        return GSON.toJson(json("subDomain", subDomain, "type", type, "key", key));
    }

    /** Sends a deviceData or customData frame to the subscribers of (subDomain, type, key). */
    void push(String frameName, String subDomain, String type, String key, JsonElement value) {
        String topic = topic(subDomain, type, new JsonPrimitive(key));
        String frame = GSON.toJson(json("header", json("X-Zc-Msg-Name", frameName, "X-Zc-Sub-Domain", subDomain),
                "payload", json("type", type, "key", key, "value", value)));
        for (Session session : sessions) {
            if (session.topics.contains(topic)) session.socket.send(frame);
        }
    }

    /**
     * Sends a classData frame to each subscriber of the class whose op types include opType and
     * whose primary key values all match data.
     */
    void pushClassData(String className, int opType, JsonElement data) {
        String frame = GSON.toJson(json("header", json("X-Zc-Msg-Name", "classData"),
                "payload", json("className", className, "opType", opType, "data", data)));
        for (Session session : sessions) {
            for (String text : session.topics) {
                JsonObject topic = JsonParser.parseString(text).getAsJsonObject();
                if (!topic.get("type").getAsString().equals("zc-class")) continue;
                JsonObject key = topic.getAsJsonObject("key");
                boolean matches = key.get("className").getAsString().equals(className)
                        && (key.get("opType").getAsInt() & opType) != 0;
                for (Map.Entry<String, JsonElement> e : key.getAsJsonObject("primaryKey").entrySet())
                    matches &= e.getValue().equals(data.getAsJsonObject().get(e.getKey()));
                if (matches) {
                    session.socket.send(frame);
                    break;
                }
            }
        }
    }

    /**
     * Resets (reset) or ends the connections of all sessions, so that their clients see a network
     * failure or the end of the stream.
     */
    void drop(List<CloudStandIn.TrackedSocket> sockets, boolean reset) throws IOException {
        for (Session session : sessions) {
            for (CloudStandIn.TrackedSocket socket : sockets) {
                if (socket.reader == session.thread && !socket.isClosed()) {
                    if (reset) socket.setSoLinger(true, 0);
                    socket.close();
                }
            }
        }
    }
}
