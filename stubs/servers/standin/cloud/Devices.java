// Stand-in for the IoT cloud (test code, not the real cloud): see CloudStandIn.
package standin.cloud;

import static standin.cloud.CloudStandIn.BAD_PARAM;
import static standin.cloud.CloudStandIn.NOT_ALLOWED;
import static standin.cloud.CloudStandIn.NO_SUCH_API;
import static standin.cloud.CloudStandIn.json;
import static standin.cloud.CloudStandIn.time;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * STAND-IN for the cloud's device services: zc-bind (binding, sharing, names, profiles, messages
 * to devices), zc-product, zc-ota, zc-device-service and zc-warehouse.
 */
final class Devices implements CloudStandIn.Handler {
    static final int NO_DEVICE = 3801;
    static final int BOUND_TO_OTHER = 3802;
    static final int OFFLINE = 3804;

    static final class Device {
        final long id;
        final String subDomain;
        final String physicalDeviceId;
        final String aesKey;
        final long activeTime = System.currentTimeMillis();
        long lastOnlineTime = activeTime;
        boolean online = true;
        String name;
        long owner;
        String bindTime;
        long fastReportUntil;
        final Set<Long> users = new LinkedHashSet<>();
        final JsonObject profile = new JsonObject();
        final JsonObject properties = new JsonObject();
        final Map<Long, String> versions = new HashMap<>();

        Device(long id, String subDomain, String physicalDeviceId, String aesKey) {
            this.id = id;
            this.subDomain = subDomain;
            this.physicalDeviceId = physicalDeviceId;
            this.aesKey = aesKey;
        }
    }

    private final CloudStandIn cloud;
    private final Map<Long, Device> devices = new LinkedHashMap<>();
    private final Map<String, Long> shareCodes = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private String cloudPublicKey;

    Devices(CloudStandIn cloud) {
        this.cloud = cloud;
    }

    long register(String subDomain, String physicalDeviceId, String aesKey) {
        Device device = new Device(devices.size() + 1, subDomain, physicalDeviceId, aesKey);
        devices.put(device.id, device);
        return device.id;
    }

    Device find(long deviceId) throws CloudStandIn.CloudError {
        Device device = devices.get(deviceId);
        if (device == null) throw new CloudStandIn.CloudError(NO_DEVICE, "No device " + deviceId);
        return device;
    }

    Device byPhysicalId(String physicalDeviceId) {
        for (Device device : devices.values()) {
            if (device.physicalDeviceId.equals(physicalDeviceId)) return device;
        }
        return null;
    }

    /** The device with this physical id in subDomain (in any sub-domain when subDomain is null). */
    private Device byPhysicalId(String subDomain, String physicalDeviceId) throws CloudStandIn.CloudError {
        Device device = byPhysicalId(physicalDeviceId);
        if (device == null || (subDomain != null && !subDomain.equals(device.subDomain)))
            throw new CloudStandIn.CloudError(NO_DEVICE, "No device " + physicalDeviceId + " in " + subDomain);
        return device;
    }

    /** The device, when userId owns it or it is shared with userId. */
    Device access(long userId, Device device) throws CloudStandIn.CloudError {
        if (device.owner != userId && !device.users.contains(userId))
            throw new CloudStandIn.CloudError(NOT_ALLOWED, "Device " + device.id + " is not bound to user " + userId);
        return device;
    }

    private Device owned(long userId, long deviceId) throws CloudStandIn.CloudError {
        Device device = find(deviceId);
        if (device.owner != userId)
            throw new CloudStandIn.CloudError(NOT_ALLOWED, "User " + userId + " does not own device " + deviceId);
        return device;
    }

    /** The device reports values: they join its properties and go to the subscribers. */
    void report(Device device, JsonObject values) {
        for (Map.Entry<String, JsonElement> e : values.entrySet()) device.properties.add(e.getKey(), e.getValue());
        cloud.gateway.push(Gateway.DEVICE_DATA, device.subDomain, "zc-property", String.valueOf(device.id), values);
    }

    void setOnline(Device device, boolean online) {
        device.online = online;
        if (online) device.lastOnlineTime = System.currentTimeMillis();
        cloud.gateway.push(Gateway.DEVICE_DATA, device.subDomain, "zc-status", String.valueOf(device.id), json("online", online));
    }

    /** zc-bind */
    @Override
    public Object handle(CloudStandIn.Call call) throws CloudStandIn.CloudError {
        long user = call.user();
        switch (call.api) {
            case "listDevicesExt": {
                JsonArray list = new JsonArray();
                for (Device device : devices.values()) {
                    if (device.owner == user || device.users.contains(user)) list.add(view(device));
                }
                return json("devices", list);
            }
            case "isDeviceOnline": {
                Device device = call.has("deviceId") ? find(call.number("deviceId"))
                        : byPhysicalId(call.subDomain, call.string("physicalDeviceId"));
                return json("online", access(user, device).online);
            }
            case "isDeviceBound":
                return json("bound", byPhysicalId(call.subDomain, call.string("physicalDeviceId")).owner != 0);
            case "listUsers": {
                Device device = access(user, find(call.number("deviceId")));
                JsonArray users = new JsonArray();
                users.add(userView(device.owner, 1));
                for (long shared : device.users) users.add(userView(shared, 0));
                return json("users", users);
            }
            case "bindDevice": {
                if (call.subDomain == null) throw new CloudStandIn.CloudError(BAD_PARAM, "X-Zc-Sub-Domain is required");
                Device device = byPhysicalId(call.subDomain, call.string("physicalDeviceId"));
                if (device.owner != 0 && device.owner != user)
                    throw new CloudStandIn.CloudError(BOUND_TO_OTHER, "Device " + device.id + " is bound to another user");
                device.owner = user;
                device.users.remove(user);
                device.name = call.has("name") ? call.string("name") : device.physicalDeviceId;
                device.bindTime = time(System.currentTimeMillis(), false);
                return json("device", view(device));
            }
            case "unbindDevice": {
                Device device = access(user, find(call.number("deviceId")));
                if (device.owner == user) {
                    device.owner = 0;
                    device.users.clear();
                    shareCodes.values().remove(device.id);
                } else {
                    device.users.remove(user);
                }
                return null;
            }
            case "getShareCode": {
                Device device = owned(user, call.number("deviceId"));
                String code = Long.toString(random.nextLong() & Long.MAX_VALUE, 36);
                shareCodes.put(code, device.id);
                return json("shareCode", code);
            }
            case "bindDeviceWithShareCode": {
                Long deviceId = shareCodes.get(call.string("shareCode"));
                if (deviceId == null) throw new CloudStandIn.CloudError(BAD_PARAM, "Unknown share code");
                Device device = find(deviceId);
                if (device.owner != user) device.users.add(user);
                return json("device", view(device));
            }
            case "bindDeviceWithUser": {
                Device device = owned(user, call.number("deviceId"));
                Accounts.User other = cloud.accounts.find(call.string("account"));
                if (other == null) throw new CloudStandIn.CloudError(Accounts.NO_ACCOUNT, "No account " + call.string("account"));
                if (other.id != user) device.users.add(other.id);
                return null;
            }
            case "unbindDeviceWithUser": {
                Device device = owned(user, call.number("deviceId"));
                if (!device.users.remove(call.number("userId")))
                    throw new CloudStandIn.CloudError(BAD_PARAM, "Device is not shared with user " + call.number("userId"));
                return null;
            }
            case "changeOwner": {
                Device device = owned(user, call.number("deviceId"));
                long owner = call.number("userId");
                if (!cloud.accounts.users.containsKey(owner))
                    throw new CloudStandIn.CloudError(Accounts.NO_ACCOUNT, "No user " + owner);
                device.users.remove(owner);
                device.users.add(user);
                device.owner = owner;
                return null;
            }
            case "modifyDevice":
                owned(user, call.number("deviceId")).name = call.string("name");
                return null;
            case "getDeviceProfile":
                return json("deviceProfile", access(user, find(call.number("deviceId"))).profile);
            case "setDeviceProfile": {
                Device device = access(user, find(call.number("deviceId")));
                for (Map.Entry<String, JsonElement> e : call.object("deviceProfile").entrySet())
                    device.profile.add(e.getKey(), e.getValue());
                return null;
            }
            case "sendToDevice": {
                Device device = access(user, byPhysicalId(call.string("subDomain"), call.string("physicalDeviceId")));
                call.number("messageCode");
                if (!device.online) throw new CloudStandIn.CloudError(OFFLINE, "Device " + device.id + " is offline");
                JsonElement message;
                try {
                    message = JsonParser.parseString(new String(call.content, StandardCharsets.UTF_8));
                } catch (RuntimeException e) {
                    message = null;
                }
                if (message == null || !message.isJsonObject())
                    throw new CloudStandIn.CloudError(BAD_PARAM, "The device takes a JSON object of property values");
                report(device, message.getAsJsonObject());
                return device.properties.toString().getBytes(StandardCharsets.UTF_8);
            }
            default:
                throw new CloudStandIn.CloudError(NO_SUCH_API, "No api zc-bind/" + call.api);
        }
    }

    private JsonObject view(Device device) {
        return json("deviceId", device.id, "name", device.name, "physicalDeviceId", device.physicalDeviceId,
                "subDomainName", device.subDomain, "owner", device.owner, "aesKey", device.aesKey,
                "bindTime", device.bindTime, "status", device.online ? 1 : 0);
    }

    private JsonObject userView(long userId, int userType) {
        Accounts.User user = cloud.accounts.users.get(userId);
        return json("userId", userId, "nickName", user.nickName, "phone", user.phone, "email", user.email,
                "userType", userType);
    }

    /** zc-product: a product per sub-domain that has devices. */
    Object product(CloudStandIn.Call call) throws CloudStandIn.CloudError {
        call.user();
        Set<String> subDomains = new TreeSet<>();
        for (Device device : devices.values()) subDomains.add(device.subDomain);
        switch (call.api) {
            case "getDomainProduct": {
                JsonArray products = new JsonArray();
                for (String subDomain : subDomains) products.add(json("domain", call.majorDomain, "sub_domain", subDomain));
                return json("products", products);
            }
            case "getProduct":
                if (!subDomains.contains(call.subDomain))
                    throw new CloudStandIn.CloudError(BAD_PARAM, "No product " + call.subDomain);
                return json("product", json("domain", call.majorDomain, "sub_domain", call.subDomain));
            default:
                throw new CloudStandIn.CloudError(NO_SUCH_API, "No api zc-product/" + call.api);
        }
    }

    /**
     * zc-ota: a device runs version 1.0.0 of each firmware type until told otherwise; the cloud
     * offers the next minor version, which confirmUpdate installs.
     */
    Object ota(CloudStandIn.Call call) throws CloudStandIn.CloudError {
        Device device = access(call.user(), find(call.number("deviceId")));
        long type = call.number("otaType");
        if (call.has("version")) device.versions.put(type, call.string("version"));
        String current = version(device, type);
        String[] parts = current.split("\\.");
        if (parts.length != 3 || !current.matches("[0-9.]+"))
            throw new CloudStandIn.CloudError(BAD_PARAM, "Version " + current + " is not major.minor.patch");
        String next = parts[0] + "." + (Integer.parseInt(parts[1]) + 1) + ".0";
        switch (call.api) {
            case "checkUpdate":
                return json("currentVersion", current, "targetVersion", next, "status", 0, "update", 1);
            case "confirmUpdate":
                if (!next.equals(call.string("targetVersion")))
                    throw new CloudStandIn.CloudError(BAD_PARAM, "No version " + call.string("targetVersion") + " to upgrade to");
                device.versions.put(type, next);
                return null;
            default:
                throw new CloudStandIn.CloudError(NO_SUCH_API, "No api zc-ota/" + call.api);
        }
    }

    /** zc-device-service: asks a device to report fast for a while. */
    Object deviceService(CloudStandIn.Call call) throws CloudStandIn.CloudError {
        if (!call.api.equals("notifyFastReport"))
            throw new CloudStandIn.CloudError(NO_SUCH_API, "No api zc-device-service/" + call.api);
        Device device = access(call.user(), find(call.number("logicalId")));
        call.number("interval");
        device.fastReportUntil = System.currentTimeMillis() + 1000 * call.number("timespan");
        return null;
    }

    /** zc-warehouse: the maker's records of its devices, and the cloud's public key. */
    Object wareHouse(CloudStandIn.Call call) throws CloudStandIn.CloudError {
        call.user();
        switch (call.api) {
            case "getDeviceInfo": {
                Device device = byPhysicalId(call.subDomain, call.string("physicalDeviceId"));
                return json("activeTime", time(device.activeTime, false), "lastOnlineTime", time(device.lastOnlineTime, false),
                        "ipAddr", "127.0.0.1", "devVersion", version(device, 1), "modVersion", version(device, 2));
            }
            case "getCloudPubKey":
                return json("pubKey", publicKey());
            default:
                throw new CloudStandIn.CloudError(NO_SUCH_API, "No api zc-warehouse/" + call.api);
        }
    }

    private static String version(Device device, long type) {
        return device.versions.containsKey(type) ? device.versions.get(type) : "1.0.0";
    }

    private String publicKey() {
        if (cloudPublicKey == null) {
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                generator.initialize(1024);
                cloudPublicKey = Base64.getEncoder().encodeToString(generator.generateKeyPair().getPublic().getEncoded());
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }
        return cloudPublicKey;
    }
}
