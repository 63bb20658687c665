/*
 * Wraps the "zc-bind" cloud service for device binding, sharing, ownership, naming, profiles and
 * messaging. Each public method builds a parameter map and sends it asynchronously through the
 * single bindService. On success it parses the JSON reply with GsonUtil before calling the
 * caller's callback, and errors pass through unchanged. listDevices also pushes each device's AES
 * key to the local device manager. sendDevice uses Mode to choose between that local path and the
 * cloud sendToDevice API, optionally falling back from one to the other.
 */
package galbetia.matrix.app;

import galbetia.matrix.MatrixCallback;
import galbetia.matrix.MatrixError;
import galbetia.matrix.MatrixMessage;
import galbetia.matrix.local.LocalDeviceManager;
import galbetia.matrix.local.MatrixLocal;
import galbetia.matrix.model.Device;
import galbetia.matrix.model.User;
import galbetia.matrix.service.BinaryRequest;
import galbetia.matrix.service.MatrixService;
import galbetia.matrix.service.ServiceApi;
import galbetia.matrix.service.StringRequest;
import galbetia.matrix.util.DelegateCallback;
import galbetia.matrix.util.GsonUtil;
import galbetia.matrix.util.Utils;

import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BindManager {
    /**
     * Remote API names of the bind service, each used by one or two of the methods below.
     */
    private static final ServiceApi LIST_DEVICES_EXT = new ServiceApi("listDevicesExt");
    private static final ServiceApi GET_ONLINE_STATUS = new ServiceApi("isDeviceOnline");
    private static final ServiceApi GET_BOUND_STATUS = new ServiceApi("isDeviceBound");
    private static final ServiceApi LIST_USERS = new ServiceApi("listUsers");
    private static final ServiceApi BIND_DEVICE = new ServiceApi("bindDevice");
    private static final ServiceApi UNBIND_DEVICE = new ServiceApi("unbindDevice");
    private static final ServiceApi FETCH_SHARE_CODE = new ServiceApi("getShareCode");
    private static final ServiceApi ADOPT_SHARE_CODE = new ServiceApi("bindDeviceWithShareCode");
    private static final ServiceApi SHARE_DEVICE = new ServiceApi("bindDeviceWithUser");
    private static final ServiceApi UNSHARE_DEVICE = new ServiceApi("unbindDeviceWithUser");
    private static final ServiceApi CHANGE_OWNER = new ServiceApi("changeOwner");
    private static final ServiceApi CHANGE_NAME = new ServiceApi("modifyDevice");
    private static final ServiceApi GET_DEVICE_PROFILE = new ServiceApi("getDeviceProfile");
    private static final ServiceApi SET_DEVICE_PROFILE = new ServiceApi("setDeviceProfile");
    private static final ServiceApi SEND_DEVICE = new ServiceApi("sendToDevice");

    /**
     * Routing choice for sendDevice: one path only, or one path first with the other as fallback
     * after any error.
     */
    public enum Mode {
        LOCAL_ONLY,
        CLOUD_ONLY,
        LOCAL_FIRST,
        CLOUD_FIRST
    }

    /**
     * Single client for the "zc-bind" service, shared by every request in this class.
     */
    private final MatrixService bindService = new MatrixService("zc-bind", 1);

    /**
     * Package-private constructor, so instances are created only inside galbetia.matrix.app.
     */
    BindManager() {}

    public void listDevices(final MatrixCallback<List<Device>> callback) {
        Map<String, Object> params = new HashMap<>();
        // The status flag is sent as true on every listing.
        params.put("status", true);
        bindService.requestAsync(LIST_DEVICES_EXT, params, new MatrixCallback<String>() {
            @Override
            public void success(String data) {
                List<Device> devices = GsonUtil.parseList(data, "devices", new TypeToken<List<Device>>() {});
                // Maps physicalDeviceId to aesKey so the local device manager receives the keys
                // before the caller sees the list; if two devices share a physical id, the later
                // one's key wins.
                HashMap<String, String> tokenMap = new HashMap<>();
                for (Device device : devices)
                    tokenMap.put(device.physicalDeviceId, device.aesKey);
                MatrixLocal.localDeviceManager().updateDeviceToken(tokenMap);
                callback.success(devices);
            }

            @Override
            public void error(MatrixError err) {
                callback.error(err);
            }
        });
    }

    public void getOnlineStatus(long deviceId, final MatrixCallback<Boolean> callback) {
        // The id is validated with Utils.assertNumberDefined before any request is built, as in
        // the other numeric-id methods.
        Utils.assertNumberDefined(deviceId, "DeviceId");

        Map<String, Object> params = new HashMap<>();
        params.put("deviceId", deviceId);
        bindService.requestAsync(GET_ONLINE_STATUS, params, new MatrixCallback<String>() {
            @Override
            public void success(String data) {
                // The reply's "online" field becomes the result.
                boolean online = GsonUtil.parseBoolean(data, "online");
                callback.success(online);
            }

            @Override
            public void error(MatrixError err) {
                callback.error(err);
            }
        });
    }

    /**
     * Overload keyed by physical id and routed with the given subDomain instead of the numeric
     * cloud id.
     */
    public void getOnlineStatus(String physicalDeviceId, String subDomain, final MatrixCallback<Boolean> callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("physicalDeviceId", physicalDeviceId);
        bindService.requestAsync(GET_ONLINE_STATUS, subDomain, params, new MatrixCallback<String>() {
            @Override
            public void success(String data) {
                boolean online = GsonUtil.parseBoolean(data, "online");
                callback.success(online);
            }

            @Override
            public void error(MatrixError err) {
                callback.error(err);
            }
        });
    }

    public void getBoundStatus(final String physicalDeviceId, final MatrixCallback<Boolean> callback) {
        // physicalDeviceId is checked for emptiness before the request is built.
        Utils.assertNotEmpty(physicalDeviceId, "PhysicalDeviceId");

        HashMap<String, Object> params = new HashMap<>();
        params.put("physicalDeviceId", physicalDeviceId);
        bindService.requestAsync(GET_BOUND_STATUS, params, new MatrixCallback<String>() {
            @Override
            public void success(String data) {
                // The result is the "bound" boolean of the reply for the given physical id.
                boolean bound = GsonUtil.parseBoolean(data, "bound");
                callback.success(bound);
            }

            @Override
            public void error(MatrixError err) {
                callback.error(err);
            }
        });
    }

    public void listUsers(long deviceId, final MatrixCallback<List<User>> callback) {
        Utils.assertNumberDefined(deviceId, "DeviceId");

        Map<String, Object> params = new HashMap<>();
        params.put("deviceId", deviceId);
        bindService.requestAsync(LIST_USERS, params, new MatrixCallback<String>() {
            @Override
            public void success(String data) {
                // The users attached to the device are parsed from the reply's "users" array.
                List<User> users = GsonUtil.parseList(data, "users", new TypeToken<List<User>>() {});
                callback.success(users);
            }

            @Override
            public void error(MatrixError err) {
                callback.error(err);
            }
        });
    }

    /**
     * Binds by subDomain and physical id; the new Device is parsed from the reply's "device"
     * object.
     */
    public void bindDevice(String subDomain,
                           String physicalDeviceId,
                           String name,
                           final MatrixCallback<Device> callback) {
        Utils.assertNotEmpty(subDomain, "SubDomain");
        Utils.assertNotEmpty(physicalDeviceId, "PhysicalDeviceId");

        HashMap<String, Object> params = new HashMap<>();
        params.put("physicalDeviceId", physicalDeviceId);
        // The name is optional: when empty it is left out of the request instead of being sent
        // blank.
        if (!Utils.isEmpty(name))
            params.put("name", name);

        // StringRequest bundles the API, subDomain and parameters, and the reply is handled as
        // text.
        bindService.requestAsync(new StringRequest(BIND_DEVICE, subDomain, params), new MatrixCallback<String>() {
            @Override
            public void success(String data) {
                Device device = GsonUtil.parseElement(data, "device", new TypeToken<Device>() {});
                callback.success(device);
            }

            @Override
            public void error(MatrixError err) {
                callback.error(err);
            }
        });
    }

    /**
     * Void operations like this one pass the caller's callback to DelegateCallback instead of
     * parsing a reply.
     */
    public void unbindDevice(long deviceId,
                             final MatrixCallback<Void> callback) {
        Utils.assertNumberDefined(deviceId, "DeviceId");

        Map<String, Object> params = new HashMap<>();
        params.put("deviceId", deviceId);
        bindService.requestAsync(UNBIND_DEVICE, params, new DelegateCallback(callback));
    }

    /**
     * The result is the "shareCode" string of the reply, which adoptShareCode takes as its input.
     */
    public void fetchShareCode(long deviceId,
                               final MatrixCallback<String> callback) {
        Utils.assertNumberDefined(deviceId, "DeviceId");

        Map<String, Object> params = new HashMap<>();
        params.put("deviceId", deviceId);
        bindService.requestAsync(FETCH_SHARE_CODE, params, new MatrixCallback<String>() {
            @Override
            public void success(String data) {
                String shareCode = GsonUtil.parseString(data, "shareCode");
                callback.success(shareCode);
            }

            @Override
            public void error(MatrixError err) {
                callback.error(err);
            }
        });
    }

    /**
     * Sends the share code and returns the Device parsed from the reply's "device" object.
     */
    public void adoptShareCode(String shareCode,
                               final MatrixCallback<Device> callback) {
        Utils.assertNotEmpty(shareCode, "ShareCode");

        Map<String, Object> params = new HashMap<>();
        params.put("shareCode", shareCode);
        bindService.requestAsync(ADOPT_SHARE_CODE, params, new MatrixCallback<String>() {
            @Override
            public void success(String data) {
                Device device = GsonUtil.parseElement(data, "device", new TypeToken<Device>() {});
                callback.success(device);
            }

            @Override
            public void error(MatrixError err) {
                callback.error(err);
            }
        });
    }

    /**
     * The other party is named by an account string, not a user id.
     */
    public void shareDevice(long deviceId,
                            String account,
                            final MatrixCallback<Void> callback) {
        Utils.assertNumberDefined(deviceId, "DeviceId");
        Utils.assertNotEmpty(account, "Account");

        Map<String, Object> params = new HashMap<>();
        params.put("deviceId", deviceId);
        params.put("account", account);
        bindService.requestAsync(SHARE_DEVICE, params, new DelegateCallback(callback));
    }

    /**
     * Removes the user with the given numeric id from the device; both ids are checked first.
     */
    public void unshareDevice(long deviceId,
                              long userId,
                              final MatrixCallback<Void> callback) {
        Utils.assertNumberDefined(deviceId, "DeviceId");
        Utils.assertNumberDefined(userId, "UserId");

        Map<String, Object> params = new HashMap<>();
        params.put("deviceId", deviceId);
        params.put("userId", userId);
        bindService.requestAsync(UNSHARE_DEVICE, params, new DelegateCallback(callback));
    }

    /**
     * Sends the device id and the id of the user who is to become owner.
     */
    public void changeOwner(long deviceId,
                            long userId,
                            final MatrixCallback<Void> callback) {
        Utils.assertNumberDefined(deviceId, "DeviceId");
        Utils.assertNumberDefined(userId, "UserId");

        Map<String, Object> params = new HashMap<>();
        params.put("deviceId", deviceId);
        params.put("userId", userId);
        bindService.requestAsync(CHANGE_OWNER, params, new DelegateCallback(callback));
    }

    /**
     * Renames through the "modifyDevice" API; the name must be non-empty here, unlike bindDevice
     * where it is optional.
     */
    public void changeName(long deviceId,
                           String name,
                           final MatrixCallback<Void> callback) {
        Utils.assertNumberDefined(deviceId, "DeviceId");
        Utils.assertNotEmpty(name, "Name");

        Map<String, Object> params = new HashMap<>();
        params.put("deviceId", deviceId);
        params.put("name", name);
        bindService.requestAsync(CHANGE_NAME, params, new DelegateCallback(callback));
    }

    /**
     * The "deviceProfile" object of the reply is returned as a generic map, so Gson gives JSON
     * numbers inside it as Double.
     */
    public void getDeviceProfile(String subDomain, long deviceId, final MatrixCallback<Map<String, Object>> callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("deviceId", deviceId);
        bindService.requestAsync(new StringRequest(GET_DEVICE_PROFILE, subDomain, params), new MatrixCallback<String>() {
            @Override
            public void success(String data) {
                Map<String,Object> deviceProfile = GsonUtil.parseElement(data, "deviceProfile", new TypeToken<Map<String,Object>>() {});
                callback.success(deviceProfile);
            }

            @Override
            public void error(MatrixError err) {
                callback.error(err);
            }
        });
    }

    /**
     * The whole profile map is sent as a single "deviceProfile" parameter.
     */
    public void setDeviceProfile(String subDomain, long deviceId, Map<String, Object> deviceProfile, final MatrixCallback<Void> callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("deviceId", deviceId);
        params.put("deviceProfile", deviceProfile);
        bindService.requestAsync(new StringRequest(SET_DEVICE_PROFILE, subDomain, params), new DelegateCallback(callback));
    }

    public void sendDevice(final String subDomain,
                           final String physicalDeviceId,
                           Mode mode,
                           final MatrixMessage message,
                           final MatrixCallback<MatrixMessage> callback) {
        // Both ids are checked for every mode, even LOCAL_ONLY, which uses only physicalDeviceId.
        Utils.assertNotEmpty(subDomain, "SubDomain");
        Utils.assertNotEmpty(physicalDeviceId, "PhysicalDeviceId");

        // Fetched once and captured by the fallback callbacks below.
        final LocalDeviceManager localDeviceManager = MatrixLocal.localDeviceManager();
        // A null mode makes this switch throw NullPointerException before anything is sent.
        switch (mode) {
            case LOCAL_ONLY: {
                localDeviceManager.sendDevice(physicalDeviceId, message, callback);
                return;
            }
            case CLOUD_ONLY: {
                sendDeviceByCloud(subDomain, physicalDeviceId, message, callback);
                return;
            }
            // Any local error, whatever its cause, starts a cloud send of the same message. The
            // local error is dropped, so the caller sees only the cloud outcome.
            case LOCAL_FIRST: {
                localDeviceManager.sendDevice(physicalDeviceId, message, new MatrixCallback<MatrixMessage>() {
                    @Override
                    public void success(MatrixMessage data) {
                        callback.success(data);
                    }

                    @Override
                    public void error(MatrixError err) {
                        sendDeviceByCloud(subDomain, physicalDeviceId, message, callback);
                    }
                });
                return;
            }
            // Mirrors LOCAL_FIRST: on cloud failure the local manager gets the caller's own
            // callback, so its success or error ends the call.
            case CLOUD_FIRST: {
                sendDeviceByCloud(subDomain, physicalDeviceId, message, new MatrixCallback<MatrixMessage>() {
                    @Override
                    public void success(MatrixMessage data) {
                        callback.success(data);
                    }

                    @Override
                    public void error(MatrixError err) {
                        localDeviceManager.sendDevice(physicalDeviceId, message, callback);
                    }
                });
                return;
            }
        }
    }

    /**
     * Sends message.code as a parameter and message.getContent() as the binary body of a
     * sendToDevice request.
     */
    private void sendDeviceByCloud(String subDomain,
                                   String physicalDeviceId,
                                   MatrixMessage message,
                                   final MatrixCallback<MatrixMessage> callback) {
        Map<String, Object> params = new HashMap<>();
        // subDomain travels both in the map and in the BinaryRequest itself.
        params.put("subDomain", subDomain);
        params.put("physicalDeviceId", physicalDeviceId);
        params.put("messageCode", message.code);

        bindService.requestAsync(new BinaryRequest(SEND_DEVICE, subDomain, params, message.getContent()), new MatrixCallback<byte[]>() {
            @Override
            public void success(byte[] data) {
                // The raw reply bytes are not parsed here but wrapped whole in a new
                // MatrixMessage.
                callback.success(new MatrixMessage(data));
            }

            @Override
            public void error(MatrixError err) {
                callback.error(err);
            }
        });
    }
}
