/*
 * Drives the "zc-timer-task" cloud service to list, add, update, delete, enable and disable the
 * timer tasks and task groups of one device. Every method builds a parameter map and wraps it in a
 * StringRequest with a ServiceApi constant, no subdomain and a JSON content type. It then sends
 * the request asynchronously and answers only through the caller's callback. List, add and update
 * responses are parsed with GsonUtil from one named field, while delete, enable and disable hand
 * their callback to DelegateCallback. Before add and update, autoComplete stamps each task with
 * this manager's device id and the time zone captured at construction.
 */
package galbetia.matrix.app;

import galbetia.matrix.MatrixCallback;
import galbetia.matrix.MatrixError;
import galbetia.matrix.model.DeviceTask;
import galbetia.matrix.model.DeviceTaskGroup;
import galbetia.matrix.service.MatrixService;
import galbetia.matrix.service.ServiceApi;
import galbetia.matrix.service.StringRequest;
import galbetia.matrix.util.DelegateCallback;
import galbetia.matrix.util.GsonUtil;

import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * The timer manager class. It is responsible for managing the cloud timer tasks and task groups
 * of a device.
 *
 */
public class DeviceTimerManager {

    // owner type
    private static final int TIMER_DEVICE = 1;

    /**
     * Single-task operations; list works by owner, the others by a numeric task id.
     */
    private static final ServiceApi LIST_CLOUD_TASKS = new ServiceApi("listCloudTasksByOwner");
    private static final ServiceApi ADD_CLOUD_TASK = new ServiceApi("addCloudTask");
    private static final ServiceApi UPDATE_CLOUD_TASK = new ServiceApi("updateCloudTask");
    private static final ServiceApi DEL_CLOUD_TASK = new ServiceApi("delCloudTask");
    private static final ServiceApi ENABLE_CLOUD_TASK = new ServiceApi("enableCloudTask");
    private static final ServiceApi DISABLE_CLOUD_TASK = new ServiceApi("disableCloudTask");

    /**
     * Group operations mirror the task ones but address a group by a string group id.
     */
    private static final ServiceApi LIST_TASK_GROUPS = new ServiceApi("listTaskGroups");
    private static final ServiceApi ADD_TASK_GROUP = new ServiceApi("addTaskGroup");
    private static final ServiceApi UPDATE_TASK_GROUP = new ServiceApi("updateTaskGroup");
    private static final ServiceApi DEL_TASK_GROUP = new ServiceApi("delTaskGroup");
    private static final ServiceApi ENABLE_TASK_GROUP = new ServiceApi("enableTaskGroup");
    private static final ServiceApi DISABLE_TASK_GROUP = new ServiceApi("disableTaskGroup");

    /**
     * Used as the ownerId when listing and written into every task sent by add or update.
     */
    private long deviceId;
    /**
     * TimeZone.getDefault returns a copy, so a later change of the default zone does not reach
     * tasks sent by this instance.
     */
    private TimeZone timeZone;

    /**
     * One client for the timer service, shared by every call of this instance.
     */
    private final MatrixService service = new MatrixService("zc-timer-task", 1);

    public DeviceTimerManager(long deviceId) {
        this.deviceId = deviceId;
        // The zone is fixed here, once, rather than looked up per request.
        this.timeZone = TimeZone.getDefault();
    }

    /**
     * Owner type TIMER_DEVICE with this device's id limits the listing to tasks owned by this
     * device.
     */
    public void listTasks(final MatrixCallback<List<DeviceTask>> callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("ownerType", TIMER_DEVICE);
        params.put("ownerId", deviceId);
        StringRequest request = new StringRequest(LIST_CLOUD_TASKS, null, params, "application/json;charset=utf-8");
        service.requestAsync(request, new MatrixCallback<String>() {
            @Override
            public void success(String result) {
                // Reads the "tasks" field of the response as a list; the anonymous TypeToken keeps
                // the DeviceTask element type that erasure would drop.
                List<DeviceTask> list = GsonUtil.parseList(result, "tasks", new TypeToken<List<DeviceTask>>() {});
                callback.success(list);
            }

            // Service errors reach the caller unchanged.
            @Override
            public void error(MatrixError e) {
                callback.error(e);
            }
        });
    }

    /**
     * The caller's task object is changed in place by autoComplete before it is sent.
     */
    public void addTask(DeviceTask task, final MatrixCallback<DeviceTask> callback) {
        autoComplete(task);
        Map<String, Object> params = new HashMap<>();
        params.put("task", task);
        StringRequest request = new StringRequest(ADD_CLOUD_TASK, null, params, "application/json;charset=utf-8");
        service.requestAsync(request, new MatrixCallback<String>() {
            @Override
            public void success(String result) {
                // The caller receives the task parsed from the response's "task" field, not the
                // object it passed in.
                DeviceTask deviceTask = GsonUtil.parseElement(result, "task", new TypeToken<DeviceTask>() {});
                callback.success(deviceTask);
            }

            @Override
            public void error(MatrixError e) {
                callback.error(e);
            }
        });
    }

    /**
     * Sets all information that must be consistent.
     */
    private void autoComplete(DeviceTask task) {
        // Every task added, updated or grouped through this manager gets the same device id and
        // captured time zone.
        task.setDeviceId(deviceId);
        task.setTimeZone(timeZone);
    }

    /**
     * The task id picks which stored task to replace; the body goes under "task" after the same
     * autoComplete stamping as addTask.
     */
    public void updateTask(final long taskId, DeviceTask task, final MatrixCallback<DeviceTask> callback) {
        autoComplete(task);
        Map<String, Object> params = new HashMap<>();
        params.put("taskId", taskId);
        params.put("task", task);
        StringRequest request = new StringRequest(UPDATE_CLOUD_TASK, null, params, "application/json;charset=utf-8");
        service.requestAsync(request, new MatrixCallback<String>() {
            @Override
            public void success(String result) {
                DeviceTask deviceTask = GsonUtil.parseElement(result, "task", new TypeToken<DeviceTask>() {});
                callback.success(deviceTask);
            }

            @Override
            public void error(MatrixError e) {
                callback.error(e);
            }
        });
    }

    /**
     * Only the id is sent; DelegateCallback relays the outcome to the caller's Void callback.
     */
    public void deleteTask(long taskId, final MatrixCallback<Void> callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("taskId", taskId);
        StringRequest request = new StringRequest(DEL_CLOUD_TASK, null, params, "application/json;charset=utf-8");
        service.requestAsync(request, new DelegateCallback(callback));
    }

    /**
     * Enable and disable send the same "taskId" map and differ only in the API used.
     */
    public void enableTask(long id, final MatrixCallback<Void> callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("taskId", id);
        StringRequest request = new StringRequest(ENABLE_CLOUD_TASK, null, params, "application/json;charset=utf-8");
        service.requestAsync(request, new DelegateCallback(callback));
    }

    public void disableTask(long id, final MatrixCallback<Void> callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("taskId", id);
        StringRequest request = new StringRequest(DISABLE_CLOUD_TASK, null, params, "application/json;charset=utf-8");
        service.requestAsync(request, new DelegateCallback(callback));
    }

    /**
     * Same owner filter as listTasks, but the result list is read from the "groups" field.
     */
    public void listTaskGroups(final MatrixCallback<List<DeviceTaskGroup>> callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("ownerType", TIMER_DEVICE);
        params.put("ownerId", deviceId);
        StringRequest request = new StringRequest(LIST_TASK_GROUPS, null, params, "application/json;charset=utf-8");
        service.requestAsync(request, new MatrixCallback<String>() {
            @Override
            public void success(String result) {
                List<DeviceTaskGroup> list = GsonUtil.parseList(result, "groups", new TypeToken<List<DeviceTaskGroup>>() {});
                callback.success(list);
            }

            @Override
            public void error(MatrixError e) {
                callback.error(e);
            }
        });
    }

    /**
     * Only the group name and its task list are sent; no other field of the group object goes out.
     */
    public void addTaskGroup(DeviceTaskGroup deviceTaskGroup, final MatrixCallback<DeviceTaskGroup> callback) {
        List<DeviceTask> tasks = deviceTaskGroup.getTasks();
        // Every task in the group gets this device's id and zone; with an empty list nothing is
        // stamped and an empty "tasks" array is sent.
        for (DeviceTask contextTask : tasks) {
            autoComplete(contextTask);
        }

        Map<String, Object> params = new HashMap<>();
        params.put("groupName", deviceTaskGroup.getName());
        params.put("tasks", tasks);
        StringRequest request = new StringRequest(ADD_TASK_GROUP, null, params, "application/json;charset=utf-8");
        service.requestAsync(request, new MatrixCallback<String>() {
            @Override
            public void success(String result) {
                // The caller gets the group parsed from the response's "group" field.
                DeviceTaskGroup group = GsonUtil.parseElement(result, "group", new TypeToken<DeviceTaskGroup>() {});
                callback.success(group);
            }

            @Override
            public void error(MatrixError e) {
                callback.error(e);
            }
        });
    }

    /**
     * The groupId selects the group to replace; name and stamped tasks go with it as in
     * addTaskGroup.
     */
    public void updateTaskGroup(final String groupId, DeviceTaskGroup deviceTaskGroup, final MatrixCallback<DeviceTaskGroup> callback) {
        List<DeviceTask> tasks = deviceTaskGroup.getTasks();
        for (DeviceTask contextTask : tasks) {
            autoComplete(contextTask);
        }
        Map<String, Object> params = new HashMap<>();
        params.put("groupId", groupId);
        params.put("groupName", deviceTaskGroup.getName());
        params.put("tasks", tasks);
        StringRequest request = new StringRequest(UPDATE_TASK_GROUP, null, params, "application/json;charset=utf-8");
        service.requestAsync(request, new MatrixCallback<String>() {
            @Override
            public void success(String result) {
                DeviceTaskGroup group = GsonUtil.parseElement(result, "group", new TypeToken<DeviceTaskGroup>() {});
                callback.success(group);
            }

            @Override
            public void error(MatrixError e) {
                callback.error(e);
            }
        });

    }

    /**
     * Groups are deleted by string id, unlike tasks, which use a long.
     */
    public void deleteTaskGroup(String groupId, final MatrixCallback<Void> callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("groupId", groupId);
        StringRequest request = new StringRequest(DEL_TASK_GROUP, null, params, "application/json;charset=utf-8");
        service.requestAsync(request, new DelegateCallback(callback));
    }

    /**
     * Enable and disable differ only in the API; both send the id as "groupId".
     */
    public void enableTaskGroup(String id, final MatrixCallback<Void> callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("groupId", id);
        StringRequest request = new StringRequest(ENABLE_TASK_GROUP, null, params, "application/json;charset=utf-8");
        service.requestAsync(request, new DelegateCallback(callback));
    }

    public void disableTaskGroup(String id, final MatrixCallback<Void> callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("groupId", id);
        StringRequest request = new StringRequest(DISABLE_TASK_GROUP, null, params, "application/json;charset=utf-8");
        service.requestAsync(request, new DelegateCallback(callback));
    }
}
