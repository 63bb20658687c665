/*
 * A named, ordered list of DeviceTasks. add appends a task and returns the group for chaining.
 * getTasks returns the live list, so any change made through it changes the group.
 */
package galbetia.matrix.model;

import java.util.ArrayList;
import java.util.List;

public class DeviceTaskGroup {
    private String id;
    private String name;
    private List<DeviceTask> tasks=new ArrayList<>();

    public DeviceTaskGroup(String name) {
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public DeviceTaskGroup setName(String name) {
        this.name=name;
        return this;
    }

    public List<DeviceTask> getTasks(){
        return tasks;
    }

    public DeviceTaskGroup add(DeviceTask task){
        tasks.add(task);
        return this;
    }
}
