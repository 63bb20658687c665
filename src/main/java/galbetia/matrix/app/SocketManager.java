/*
 * Keeps one WebSocket to the gateway address from `MatrixCore`'s configuration and logs in on it
 * with the stored access token. It then exchanges JSON frames: subscribe and unsubscribe requests,
 * heartbeats, and pushed `classData`, `deviceData` and `customData` that go to receivers on the
 * main thread. Each sent frame gets a sequence id and waits in `mRequestQueue` until a reply with
 * that id routes its result to the request's callback. Requests made while not connected are
 * parked in `mPendingRequestQueue` and sent after login succeeds. The state goes Disconnected,
 * then Connecting in `connect`, then Connected in `onOpen`, and back to Disconnected when the
 * connection is lost.
 */
package galbetia.matrix.app;

import galbetia.matrix.MatrixCallback;
import galbetia.matrix.MatrixError;
import galbetia.matrix.MatrixReceiver;
import galbetia.matrix.service.MatrixCore;
import galbetia.matrix.service.MatrixSignature;
import galbetia.matrix.subscription.Topic;
import galbetia.matrix.subscription.TopicData;
import galbetia.matrix.util.LogUtil;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.gson.Gson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

class SocketManager {
	private static final String TAG = "SocketManager";

	private static final String FRAME_LOGIN = "loginWithSign";
	private static final String FRAME_HEARTBEAT = "heartbeat";
	private static final String FRAME_SUBSCRIBE = "subscribe";
	private static final String FRAME_UNSUBSCRIBE = "unSubscribe";

	private static final int WS_CLOSE_NORMAL = 1000;

	private static final int MSG_HEARTBEAT = 0;
	private static final int MSG_RECONNECT = 1;

	/**
	 * A heartbeat check that has seen no reply for more than 1.5 periods, that is 180000 ms,
	 * reconnects instead of sending.
	 */
	private static final long HEARTBEAT_PERIOD_MS = TimeUnit.MINUTES.toMillis(2);
	private static final long HEARTBEAT_TIMEOUT_MS = (long) (HEARTBEAT_PERIOD_MS * 1.5);

	/**
	 * Backoff bounds: successive reconnects wait 0, then 2, 4, 8 and 16 s, and stay at 16 s
	 * because doubling stops once the delay is no longer below the maximum.
	 */
	private static final long BASE_RETRY_DELAY_MS = TimeUnit.SECONDS.toMillis(2);
	private static final long MAX_RETRY_DELAY_MS = TimeUnit.SECONDS.toMillis(16);

	private final Request request;
	private final OkHttpClient client;
	/**
	 * Only ever increments, across reconnects too; each value is the key of a sent request in
	 * `mRequestQueue`.
	 */
	private int frameSeqId;
	private WebSocket socket;
	/**
	 * Delay for the next scheduled reconnect; it is reset to 0 on open and on disconnect, so the
	 * first retry after either happens at once.
	 */
	private long retryDelay;
	private State state;
	/**
	 * Wall-clock time of the last successful login or heartbeat reply; each heartbeat check
	 * compares the current time against it.
	 */
	private long lastHeartBeatResponse;

	private MatrixReceiver<ClassData> mClassDataReceiver;
	private MatrixReceiver<TopicData> mDeviceDataReceiver;
	private MatrixReceiver<TopicData> mCustomDataReceiver;

	/**
	 * `mPendingRequestQueue` is keyed 0, 1, 2 and so on in the order requests were parked, because
	 * each key is the map size at insert.
	 */
	private Map<Integer, SocketRequest> mRequestQueue = new ConcurrentHashMap<>();
	private Map<Integer, SocketRequest> mPendingRequestQueue = new ConcurrentHashMap<>();

	private List<ConnectionListener> mConnectionListeners = new ArrayList<>();

	interface ConnectionListener {
		void onConnected();

		void onDisconnected();
	}

	SocketManager() {
		// A read timeout of 0 means none, so OkHttp does not close the socket while it sits idle
		// between heartbeats.
		client = new OkHttpClient.Builder().readTimeout(0, TimeUnit.MILLISECONDS).build();
		// The gateway address is read once, here, so `Matrix.init` must have given `MatrixCore` a
		// configuration before the first `socketManager()` call.
		String address = MatrixCore.sConfiguration.getGatewayAddress();
		request = new Request.Builder().url(address).build();
		state = State.Disconnected;
		frameSeqId = 0;
	}

	private enum State {
		Connecting, Connected, Disconnected
	}

	/**
	 * Main-looper handler: heartbeat checks, reconnect attempts and most receiver and callback
	 * deliveries run on the main thread.
	 */
	private Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_HEARTBEAT:
				// Example: with the last reply at t, the check at t+2 min sees 120000 ms, which is
				// not over the limit, and sends. With no reply since, the check at t+4 min sees
				// 240000 ms > 180000 and reconnects.
				if (System.currentTimeMillis() - lastHeartBeatResponse > HEARTBEAT_TIMEOUT_MS) {
					reconnect();
				} else {
					try {
						SocketRequest request = buildRequest(FRAME_HEARTBEAT, null, null, null);
						// Heartbeats are never parked while disconnected; the next check is
						// scheduled only after a send attempt that did not throw.
						sendRequest(request, false);
						handler.sendEmptyMessageDelayed(MSG_HEARTBEAT, HEARTBEAT_PERIOD_MS);
					} catch (MatrixError ignored) {
						resetConnection();
					}
				}
				break;
			case MSG_RECONNECT:
				// If `subscribe` or `unsubscribe` has started a connection meanwhile, the state is
				// no longer Disconnected and this message does nothing.
				if (getState() == State.Disconnected) {
					connect();
				}
				break;
			}
		}
	};

	/**
	 * Returns whether the state changed, which lets `connect` and `disconnect` return early on a
	 * repeated call.
	 */
	private synchronized boolean setState(State state) {
		boolean updated = this.state != state;
		this.state = state;
		return updated;
	}

	private synchronized State getState() {
		return state;
	}

	public void subscribe(Topic topic, MatrixCallback<Void> callback) {
		// Starts a connection when none exists; the request below is then parked until login
		// succeeds.
		if (getState() == State.Disconnected) {
			connect();
		}
		try {
			SocketRequest request = buildRequest(FRAME_SUBSCRIBE, topic.subDomain, topic, callback);
			sendRequest(request, true);
		} catch (MatrixError e) {
			callback.error(e);
		}
	}

	public void unsubscribe(Topic topic, MatrixCallback<Void> callback) {
		if (getState() == State.Disconnected) {
			connect();
		}
		try {
			SocketRequest request = buildRequest(FRAME_UNSUBSCRIBE, topic.subDomain, topic, callback);
			sendRequest(request, true);
		} catch (MatrixError e) {
			callback.error(e);
		}
	}

	/**
	 * Throws `NO_LOGIN` before anything is built when the account is not logged in. The signature
	 * uses the access token as it is stored at this moment.
	 */
	private SocketRequest buildRequest(String msgName, String subDomain, Object payload, MatrixCallback<Void> callback)
			throws MatrixError {
		if (!Matrix.accountManager().isLogin())
			throw new MatrixError(MatrixError.NO_LOGIN, "Login required");
		SocketRequest request = new SocketRequest(msgName);
		if (subDomain != null)
			request.setSubDomain(subDomain);
		request.setSignature(new MatrixSignature(AccountStorage.TokenType.Access.restore()));
		request.setPayload(payload);
		request.setCallback(callback);
		return request;
	}

	/**
	 * When not Connected, the request is either parked (subscribe, unsubscribe) or dropped
	 * (heartbeat, login), as the caller's flag chooses.
	 */
	private synchronized void sendRequest(SocketRequest request, boolean pendOnNotConnected) {
		if (getState() != State.Connected) {
			if (pendOnNotConnected)
				mPendingRequestQueue.put(mPendingRequestQueue.size(), request);
			return;
		}
		// Ids are assigned only at send time, so queued frames get theirs when flushed. Frames are
		// sent from the main thread and the socket's, so this runs under the lock.
		int seqId = frameSeqId++;
		request.setSeqId(seqId);
		mRequestQueue.put(seqId, request);
		String message = request.toJson();
		LogUtil.d(TAG, "send request: " + message);
		socket.send(message);
	}

	/**
	 * Returns at once when the state is already Connecting; callers check for Disconnected first.
	 * `resetConnection` closes any earlier socket and clears queued heartbeat and reconnect
	 * messages before the new socket opens.
	 */
	private void connect() {
		if (!setState(State.Connecting))
			return;
		LogUtil.d(TAG, "connect");
		resetConnection();
		socket = client.newWebSocket(request, new WebSocketListener() {
			@Override
			public void onOpen(WebSocket webSocket, Response response) {
				LogUtil.d(TAG, "onOpen: " + webSocket.toString());
				setState(State.Connected);

				handler.removeMessages(MSG_HEARTBEAT);
				handler.removeMessages(MSG_RECONNECT);

				retryDelay = 0L;

				login();
			}

			@Override
			public void onMessage(WebSocket webSocket, String text) {
				handleMessage(text);
			}

			@Override
			public void onClosing(WebSocket webSocket, int code, String reason) {
				// The close is answered only when the gateway asked for it (this manager's own close
				// is answered already), so that onClosed follows. A normal close from the gateway
				// reconnects here; an abnormal one reconnects in onClosed.
				if (webSocket.close(WS_CLOSE_NORMAL, null) && code == WS_CLOSE_NORMAL) {
					reconnect();
				}
			}

			@Override
			public void onClosed(WebSocket webSocket, int code, String reason) {
				// Listeners are told on every close, whatever the code.
				LogUtil.d(TAG, "onClose: code(" + code + ") reason(" + reason + ")");

				for (ConnectionListener listener : mConnectionListeners) {
					listener.onDisconnected();
				}

				// Abnormal close codes trigger a reconnect; the normal code is also that of this
				// manager's own close.
				if (code != WS_CLOSE_NORMAL) {
					reconnect();
				}
			}

			@Override
			public void onFailure(WebSocket webSocket, Throwable t, Response response) {
				// A failure that is not an `IOException` schedules nothing here.
				LogUtil.d(TAG, "onFailure: exception(" + t.getClass() + ") message(" + t.getMessage() + ")");

				// Network and protocol errors (DNS, socket, end of stream, TLS) schedule a retry.
				if (t instanceof IOException) {
					reconnect();
				}
			}
		});
	}

	/**
	 * Heartbeat and reconnect messages are removed around the close, so neither fires for the
	 * socket being dropped.
	 */
	private void resetConnection() {
		handler.removeMessages(MSG_HEARTBEAT);
		if (socket != null) {
			socket.close(WS_CLOSE_NORMAL, "Reset connection");
		}
		handler.removeMessages(MSG_RECONNECT);
	}

	/**
	 * Only one reconnect is scheduled at a time: a call while one is waiting keeps the earlier
	 * delay and does not advance the backoff.
	 */
	private void reconnect() {
		// The connection counts as lost, so the state is Disconnected, which the pending connect
		// needs.
		setState(State.Disconnected);
		if (handler.hasMessages(MSG_RECONNECT))
			return;
		handler.sendEmptyMessageDelayed(MSG_RECONNECT, retryDelay);
		if (retryDelay == 0L) {
			retryDelay = BASE_RETRY_DELAY_MS;
		} else if (retryDelay < MAX_RETRY_DELAY_MS) {
			retryDelay *= 2;
		}
	}

	/**
	 * Stops without a retry: the backoff is reset, and pending heartbeat and reconnect messages
	 * are cleared along with the socket.
	 */
	private void disconnect() {
		if (!setState(State.Disconnected))
			return;
		LogUtil.d(TAG, "disconnect");
		retryDelay = 0L;
		resetConnection();
	}

	private void login() {
		if (getState() != State.Connected)
			return;
		Map<String, Object> param = new HashMap<>();
		// `keepAlive` is sent as 120, the heartbeat period in seconds.
		param.put("keepAlive", TimeUnit.MILLISECONDS.toSeconds(HEARTBEAT_PERIOD_MS));
		try {
			// No callback, so only `handleLogin` acts on the login reply; if the account is logged
			// out, the socket is closed instead.
			SocketRequest request = buildRequest(FRAME_LOGIN, null, param, null);
			sendRequest(request, false);
		} catch (MatrixError ignored) {
			resetConnection();
		}
	}

	/**
	 * The reply is matched by sequence id and removed from `mRequestQueue` whatever its name;
	 * frames with no matching id get a null callback. Any name not handled explicitly, including
	 * subscribe and unsubscribe, is treated as a reply to a request.
	 */
	private void handleMessage(String message) {
		final SocketMessage socketMessage = new Gson().fromJson(message, SocketMessage.class);
		final SocketRequest request = mRequestQueue.remove(socketMessage.getSeqId());
		final MatrixCallback callback = request != null ? request.getCallback() : null;
		String name = socketMessage.getName();
		final int errCode = socketMessage.getErrCode();
		LogUtil.d(TAG, "handleMessage: name(" + name + ") errCode(" + errCode + ") callback(" + callback + ")");
		switch (name) {
		case FRAME_LOGIN:
			handleLogin(socketMessage, callback);
			break;
		case FRAME_HEARTBEAT:
			handleHeartbeat(socketMessage);
			break;
		case "classData":
			if (errCode == 0) {
				// The payload is parsed on the socket thread and only delivery is posted. The
				// receiver is read when the runnable runs, so a receiver cleared in between gets
				// nothing.
				final ClassData classData = new Gson().fromJson(socketMessage.getPayload(), ClassData.class);
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (mClassDataReceiver != null)
							mClassDataReceiver.onReceive(classData);
					}
				});
			}
			break;
		case "deviceData":
			if (errCode == 0) {
				final TopicData topicData = new Gson().fromJson(socketMessage.getPayload(), TopicData.class);
				// The subdomain comes from the frame header, not from the payload.
				topicData.setSubDomain(socketMessage.getSubDomain());
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (mDeviceDataReceiver != null)
							mDeviceDataReceiver.onReceive(topicData);
					}
				});
			}
			break;
		case "customData":
			if (socketMessage.getErrCode() == 0) {
				final TopicData topicData = new Gson().fromJson(socketMessage.getPayload(), TopicData.class);
				topicData.setSubDomain(socketMessage.getSubDomain());
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (mCustomDataReceiver != null)
							mCustomDataReceiver.onReceive(topicData);
					}
				});
			}
			break;
		case FRAME_SUBSCRIBE:
		case FRAME_UNSUBSCRIBE:
		default:
			if (callback != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (errCode == 0) {
							callback.success(null);
						} else {
							callback.error(socketMessage.getError());
						}
					}
				});
			}
			break;
		}
	}

	/**
	 * On success, pending requests are flushed before listeners are told, so they go out with
	 * fresh sequence ids ahead of anything a listener sends. This runs on the socket thread.
	 */
	private void handleLogin(SocketMessage message, MatrixCallback callback) {
		switch (message.getErrCode()) {
		case 0:
			if (callback != null)
				callback.success(null);
			lastHeartBeatResponse = System.currentTimeMillis();
			handler.sendEmptyMessageDelayed(MSG_HEARTBEAT, HEARTBEAT_PERIOD_MS);
			for (SocketRequest request : mPendingRequestQueue.values()) {
				sendRequest(request, false);
			}
			// Cleared after the loop, so parked keys restart at 0 for the next batch.
			mPendingRequestQueue.clear();
			for (ConnectionListener listener : mConnectionListeners) {
				listener.onConnected();
			}
			break;
		case 3515:
			// signature rejected: refresh the access token and sign in again with it
			try {
				LogUtil.d(TAG, "updateAccessToken");
				// `login` rebuilds its frame, so it picks up whatever access token is stored after
				// this call; a throw ends in `disconnect`.
				Matrix.accountManager().updateAccessToken();
				login();
			} catch (MatrixError e) {
				disconnect();
			}
			break;
		default:
			disconnect();
		}
	}

	/**
	 * An error reply to a heartbeat counts as a lost connection.
	 */
	private void handleHeartbeat(SocketMessage message) {
		int errCode = message.getErrCode();
		if (errCode == 0) {
			lastHeartBeatResponse = System.currentTimeMillis();
		} else {
			reconnect();
		}
	}

	/**
	 * Each push type has one receiver; setting another replaces it, and null stops delivery.
	 */
	void setClassDataReceiver(MatrixReceiver<ClassData> classDataReceiver) {
		mClassDataReceiver = classDataReceiver;
	}

	void setDeviceDataReceiver(MatrixReceiver<TopicData> deviceDataReceiver) {
		mDeviceDataReceiver = deviceDataReceiver;
	}

	void setCustomDataReceiver(MatrixReceiver<TopicData> customDataReceiver) {
		mCustomDataReceiver = customDataReceiver;
	}

	/**
	 * Listeners are called on the OkHttp socket thread, not the main thread, from `onClosed` and
	 * `handleLogin`.
	 */
	void addConnectionListener(ConnectionListener listener) {
		mConnectionListeners.add(listener);
	}

	void removeConnectionListener(ConnectionListener listener) {
		mConnectionListeners.remove(listener);
	}
}
