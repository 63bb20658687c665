// Stand-in for the robot's cloud service "raymondService" (test code, not the real service).
package standin.cloud;

import static standin.cloud.CloudStandIn.BAD_PARAM;
import static standin.cloud.CloudStandIn.NOT_ALLOWED;
import static standin.cloud.CloudStandIn.NO_SUCH_API;
import static standin.cloud.CloudStandIn.TOKEN_INVALID;
import static standin.cloud.CloudStandIn.json;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * STAND-IN for "raymondService", the robot's own cloud service that the robot app calls through
 * UDSAPI (every param arrives as a string). It keeps each robot's contacts in memory by physicalId,
 * with generated contactIds, hands out one EaseMob id per user, and answers the users bound to a
 * robot (and unbinds them) from zc-bind's state through CloudStandIn's public calls. Only a user
 * bound to the robot may call it about that robot.
 */
public final class RaymondService implements CloudStandIn.Service {
    static final int NO_CONTACT = 3850;

    private final CloudStandIn cloud;
    private final SecureRandom random = new SecureRandom();
    /** physicalId to its contacts by contactId, in the order they were added. */
    private final Map<String, Map<String, JsonObject>> contacts = new HashMap<>();
    /** userId to its EaseMob account ({easeModId, password}). */
    private final Map<Long, JsonObject> easeMobUsers = new HashMap<>();
    private long lastContactId;

    public RaymondService(CloudStandIn cloud) {
        this.cloud = cloud;
    }

    @Override
    public Object handle(String api, JsonObject params, long userId, String subDomain) throws CloudStandIn.CloudError {
        if (userId == 0) throw new CloudStandIn.CloudError(TOKEN_INVALID, "A signed-in user is required");
        if (api.equals("createEaseMobAppUser")) return easeMobUser(userId, string(params, "userId"));
        String physicalId = string(params, "physicalId");
        CloudStandIn.BoundUser owner = cloud.owner(physicalId);
        List<CloudStandIn.BoundUser> shared = cloud.sharedUsers(physicalId);
        if (owner == null) throw new CloudStandIn.CloudError(Devices.NO_DEVICE, "No bound robot " + physicalId);
        if (owner.userId != userId && !contains(shared, userId))
            throw new CloudStandIn.CloudError(NOT_ALLOWED, "The robot is not bound to this user");
        Map<String, JsonObject> book = contacts.get(physicalId);
        if (book == null) contacts.put(physicalId, book = new LinkedHashMap<>());
        switch (api) {
            case "listContacts":
                return list(book.values());
            case "createContact":
                if (!issued(string(params, "easeMobId")))
                    throw new CloudStandIn.CloudError(BAD_PARAM, "Unknown easeMobId");
                String contactId = String.valueOf(++lastContactId);
                book.put(contactId, fill(json("contactId", contactId, "easeMobId", string(params, "easeMobId")), params));
                return json("contactId", contactId);
            case "updateContact":
                contactId = string(params, "contactId");
                fill(existing(book, contactId), params);
                return json("contactId", contactId);
            case "deleteContact":
                existing(book, string(params, "contactId"));
                book.remove(string(params, "contactId"));
                return list(book.values());
            case "listBindUser":
                return boundUsers(owner, shared);
            case "unbindDevice":
                if (owner.userId != userId)
                    throw new CloudStandIn.CloudError(NOT_ALLOWED, "Only the robot's owner unbinds its users");
                if (!cloud.unshare(physicalId, number(params, "userId")))
                    throw new CloudStandIn.CloudError(BAD_PARAM, "The robot is not shared with that user");
                return boundUsers(owner, cloud.sharedUsers(physicalId));
            default:
                throw new CloudStandIn.CloudError(NO_SUCH_API, "No api raymondService/" + api);
        }
    }

    /** The caller's EaseMob account, made on its first request. */
    private JsonObject easeMobUser(long caller, String userId) throws CloudStandIn.CloudError {
        if (!userId.equals(String.valueOf(caller)))
            throw new CloudStandIn.CloudError(NOT_ALLOWED, "An EaseMob account is made for the caller only");
        JsonObject user = easeMobUsers.get(caller);
        if (user == null) {
            user = json("easeModId", "robot_" + caller, "password", Long.toHexString(random.nextLong()));
            easeMobUsers.put(caller, user);
        }
        return user;
    }

    private boolean issued(String easeMobId) {
        for (JsonObject user : easeMobUsers.values()) {
            if (user.get("easeModId").getAsString().equals(easeMobId)) return true;
        }
        return false;
    }

    /** Sets the contact's name, phone and contactType from the request; returns the contact. */
    private static JsonObject fill(JsonObject contact, JsonObject params) throws CloudStandIn.CloudError {
        for (String name : new String[] {"name", "phone", "contactType"}) contact.addProperty(name, string(params, name));
        return contact;
    }

    private static JsonObject existing(Map<String, JsonObject> book, String contactId) throws CloudStandIn.CloudError {
        JsonObject contact = book.get(contactId);
        if (contact == null) throw new CloudStandIn.CloudError(NO_CONTACT, "No contact " + contactId);
        return contact;
    }

    /** {"data": [...]}, the shape of the app's ContactResult and BindUserResult. */
    private static JsonObject list(Iterable<? extends JsonElement> items) {
        JsonArray data = new JsonArray();
        for (JsonElement item : items) data.add(item);
        return json("data", data);
    }

    /** The owner as userType 1, then the users it shares the robot with as userType 0. */
    private static JsonObject boundUsers(CloudStandIn.BoundUser owner, List<CloudStandIn.BoundUser> shared) {
        List<JsonObject> users = new ArrayList<>();
        users.add(json("id", owner.userId, "name", owner.nickName, "phone", owner.phone, "userType", 1));
        for (CloudStandIn.BoundUser user : shared)
            users.add(json("id", user.userId, "name", user.nickName, "phone", user.phone, "userType", 0));
        return list(users);
    }

    private static boolean contains(List<CloudStandIn.BoundUser> users, long userId) {
        for (CloudStandIn.BoundUser user : users) {
            if (user.userId == userId) return true;
        }
        return false;
    }

    private static String string(JsonObject params, String name) throws CloudStandIn.CloudError {
        JsonElement value = params.get(name);
        if (value == null || value.isJsonNull() || value.getAsString().isEmpty())
            throw new CloudStandIn.CloudError(BAD_PARAM, name + " is required");
        return value.getAsString();
    }

    private static long number(JsonObject params, String name) throws CloudStandIn.CloudError {
        try {
            return Long.parseLong(string(params, name));
        } catch (NumberFormatException e) {
            throw new CloudStandIn.CloudError(BAD_PARAM, name + " must be a number");
        }
    }
}
