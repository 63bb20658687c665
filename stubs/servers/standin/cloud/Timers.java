// Stand-in for the IoT cloud (test code, not the real cloud): see CloudStandIn.
package standin.cloud;

import static standin.cloud.CloudStandIn.BAD_PARAM;
import static standin.cloud.CloudStandIn.NO_SUCH_API;
import static standin.cloud.CloudStandIn.json;
import static standin.cloud.CloudStandIn.time;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * STAND-IN for the cloud's zc-timer-task service: timer tasks that send a command to a device,
 * alone or in named groups, owned by the device the command is for.
 */
final class Timers implements CloudStandIn.Handler {
    private static final String CYCLE = "once|hour|day|month|year|week\\[[0-6](,[0-6])*\\]";

    private final CloudStandIn cloud;
    /** Tasks by id; a task of a group carries the group's id under "group". */
    private final Map<Long, JsonObject> tasks = new LinkedHashMap<>();
    private final Map<String, JsonObject> groups = new LinkedHashMap<>();
    private long lastTaskId;
    private long lastGroupId;

    Timers(CloudStandIn cloud) {
        this.cloud = cloud;
    }

    @Override
    public Object handle(CloudStandIn.Call call) throws CloudStandIn.CloudError {
        long user = call.user();
        switch (call.api) {
            case "listCloudTasksByOwner":
            case "listTaskGroups": {
                if (call.number("ownerType") != 1) throw new CloudStandIn.CloudError(BAD_PARAM, "Only devices own timers");
                long owner = call.number("ownerId");
                cloud.devices.access(user, cloud.devices.find(owner));
                JsonArray list = new JsonArray();
                if (call.api.equals("listTaskGroups")) {
                    for (JsonObject group : groups.values()) {
                        if (group.get("ownerId").getAsLong() == owner) list.add(groupView(group));
                    }
                    return json("groups", list);
                }
                for (JsonObject task : tasks.values()) {
                    if (!task.has("group") && deviceOf(task) == owner) list.add(task);
                }
                return json("tasks", list);
            }
            case "addCloudTask":
                return json("task", store(user, call.object("task"), null, null));
            case "updateCloudTask":
                return json("task", store(user, call.object("task"), task(user, call.number("taskId")), null));
            case "delCloudTask":
                tasks.remove(task(user, call.number("taskId")).get("id").getAsLong());
                return null;
            case "enableCloudTask":
            case "disableCloudTask":
                task(user, call.number("taskId")).addProperty("status", call.api.startsWith("enable") ? 1 : 0);
                return null;
            case "addTaskGroup": {
                JsonObject group = json("id", "group-" + ++lastGroupId);
                JsonObject stored = storeGroup(user, group, call);
                groups.put(group.get("id").getAsString(), group);
                return json("group", stored);
            }
            case "updateTaskGroup": {
                JsonObject group = group(user, call.string("groupId"));
                tasks.values().removeIf(task -> group.get("id").equals(task.get("group")));
                return json("group", storeGroup(user, group, call));
            }
            case "delTaskGroup": {
                JsonObject group = group(user, call.string("groupId"));
                tasks.values().removeIf(task -> group.get("id").equals(task.get("group")));
                groups.remove(group.get("id").getAsString());
                return null;
            }
            case "enableTaskGroup":
            case "disableTaskGroup": {
                JsonObject group = group(user, call.string("groupId"));
                for (JsonObject task : tasks.values()) {
                    if (group.get("id").equals(task.get("group")))
                        task.addProperty("status", call.api.startsWith("enable") ? 1 : 0);
                }
                return null;
            }
            default:
                throw new CloudStandIn.CloudError(NO_SUCH_API, "No api zc-timer-task/" + call.api);
        }
    }

    /**
     * Checks a task sent by the caller and stores it, as a new task or over old; returns it as
     * stored.
     */
    private JsonObject store(long user, JsonObject sent, JsonObject old, String groupId) throws CloudStandIn.CloudError {
        JsonObject rule = sent.has("timeRule") ? sent.getAsJsonObject("timeRule") : new JsonObject();
        try {
            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(rule.get("timePoint").getAsString());
        } catch (ParseException | RuntimeException e) {
            throw new CloudStandIn.CloudError(BAD_PARAM, "timeRule.timePoint must be yyyy-MM-dd HH:mm:ss");
        }
        if (!rule.has("timeCycle") || !rule.get("timeCycle").getAsString().matches(CYCLE))
            throw new CloudStandIn.CloudError(BAD_PARAM, "timeRule.timeCycle is not a cycle: " + rule.get("timeCycle"));
        long device;
        try {
            device = deviceOf(sent);
        } catch (RuntimeException e) {
            throw new CloudStandIn.CloudError(BAD_PARAM, "The task has no command.deviceCmd.deviceId");
        }
        cloud.devices.access(user, cloud.devices.find(device));
        long now = System.currentTimeMillis();
        JsonObject task = sent.deepCopy();
        task.addProperty("id", old == null ? ++lastTaskId : old.get("id").getAsLong());
        task.addProperty("status", old == null ? 1 : old.get("status").getAsInt());
        task.addProperty("createTime", old == null ? time(now, false) : old.get("createTime").getAsString());
        task.addProperty("modifyTime", time(now, false));
        if (groupId != null) task.addProperty("group", groupId);
        tasks.put(task.get("id").getAsLong(), task);
        return task;
    }

    private JsonObject storeGroup(long user, JsonObject group, CloudStandIn.Call call) throws CloudStandIn.CloudError {
        group.addProperty("name", call.string("groupName"));
        if (!call.has("tasks") || !call.params.get("tasks").isJsonArray() || call.params.getAsJsonArray("tasks").size() == 0)
            throw new CloudStandIn.CloudError(BAD_PARAM, "A group needs tasks");
        for (JsonElement sent : call.params.getAsJsonArray("tasks")) {
            JsonObject task = store(user, sent.getAsJsonObject(), null, group.get("id").getAsString());
            group.addProperty("ownerId", deviceOf(task));
        }
        return groupView(group);
    }

    private JsonObject groupView(JsonObject group) {
        JsonArray list = new JsonArray();
        for (JsonObject task : tasks.values()) {
            if (group.get("id").equals(task.get("group"))) list.add(task);
        }
        return json("id", group.get("id"), "name", group.get("name"), "tasks", list);
    }

    private static long deviceOf(JsonObject task) {
        return task.getAsJsonObject("command").getAsJsonObject("deviceCmd").get("deviceId").getAsLong();
    }

    private JsonObject task(long user, long taskId) throws CloudStandIn.CloudError {
        JsonObject task = tasks.get(taskId);
        if (task == null) throw new CloudStandIn.CloudError(BAD_PARAM, "No task " + taskId);
        cloud.devices.access(user, cloud.devices.find(deviceOf(task)));
        return task;
    }

    private JsonObject group(long user, String groupId) throws CloudStandIn.CloudError {
        JsonObject group = groups.get(groupId);
        if (group == null) throw new CloudStandIn.CloudError(BAD_PARAM, "No group " + groupId);
        cloud.devices.access(user, cloud.devices.find(group.get("ownerId").getAsLong()));
        return group;
    }
}
