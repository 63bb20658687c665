/*
 * Drives BindManager and DeviceTimerManager end to end against the cloud that CloudTest starts.
 * Each test registers a device with the cloud first, signs up a fresh account (which leaves it
 * signed in) and binds the device, then checks each change by reading it back. Within a test the
 * order of calls matters, because every login or sign-up switches the user the following calls act
 * for. One test also starts a DeviceStandIn to see which path sendDevice takes in each mode.
 */
package galbetia.matrix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import galbetia.matrix.app.AccountManager;
import galbetia.matrix.app.BindManager;
import galbetia.matrix.app.DeviceTimerManager;
import galbetia.matrix.app.Matrix;
import galbetia.matrix.model.Device;
import galbetia.matrix.model.DeviceTask;
import galbetia.matrix.model.DeviceTaskGroup;
import galbetia.matrix.model.TimeCycle;
import galbetia.matrix.model.User;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import standin.device.DeviceStandIn;

public class DeviceTest extends CloudTest {
    private final AccountManager accounts = Matrix.accountManager();
    private final BindManager bind = Matrix.bindManager();

    @Test
    public void bindsAndSharesDevices() throws Exception {
        // The cloud returns the id it assigned, which bindDevice must report back as deviceId.
        long id = cloud.registerDevice("robot", "pd-1", "aes-1");
        String boPhone = newPhone();
        // Bo signs up before Ann, so Ann is the signed-in user who binds the device and becomes
        // its owner.
        User bo = signUp(boPhone);
        String annPhone = newPhone();
        signUp(annPhone);
        assertFalse(await(cb -> bind.getBoundStatus("pd-1", cb)));
        assertEquals(id, ((Device) await(cb -> bind.bindDevice("robot", "pd-1", "Robo", cb))).deviceId);
        assertTrue(await(cb -> bind.getBoundStatus("pd-1", cb)));
        assertTrue(await(cb -> bind.getOnlineStatus(id, cb)));
        assertTrue(await(cb -> bind.getOnlineStatus("pd-1", "robot", cb)));
        await(cb -> bind.changeName(id, "Rob", cb));
        List<Device> devices = await(cb -> bind.listDevices(cb));
        assertEquals("Rob", devices.get(0).name);
        assertEquals("aes-1", devices.get(0).aesKey);
        await(cb -> bind.setDeviceProfile("robot", id, Collections.singletonMap("room", "hall"), cb));
        assertEquals("hall", ((Map<?, ?>) await(cb -> bind.getDeviceProfile("robot", id, cb))).get("room"));
        await(cb -> bind.shareDevice(id, boPhone, cb));
        List<User> users = await(cb -> bind.listUsers(id, cb));
        // The list is expected to hold the owner first and the shared user at index 1.
        assertEquals(bo.userId, users.get(1).userId);
        assertEquals(User.TYPE_USER, users.get(1).userType);
        // Bo loses the direct share before adopting the device again through a share code.
        await(cb -> bind.unshareDevice(id, bo.userId, cb));
        String shareCode = await(cb -> bind.fetchShareCode(id, cb));
        await(cb -> accounts.login(boPhone, "secret", cb));
        assertEquals(id, ((Device) await(cb -> bind.adoptShareCode(shareCode, cb))).deviceId);
        // Bo, holding the device through a share code, is refused the rename with error 3003.
        assertEquals(3003, failure(cb -> bind.changeName(id, "Bo's", cb)).getErrorCode());
        // Back as Ann, the owner hands the device to Bo and then unbinds it herself, so her list
        // empties while the cloud still records Bo as owner.
        await(cb -> accounts.login(annPhone, "secret", cb));
        await(cb -> bind.changeOwner(id, bo.userId, cb));
        await(cb -> bind.unbindDevice(id, cb));
        assertTrue(((List<?>) await(cb -> bind.listDevices(cb))).isEmpty());
        assertEquals(bo.userId, cloud.owner("pd-1").userId);
    }

    @Test
    public void sendsToADeviceThroughTheCloud() throws Exception {
        cloud.registerDevice("robot", "pd-2", "aes-2");
        signUp(newPhone());
        // A null display name is accepted when binding.
        await(cb -> bind.bindDevice("robot", "pd-2", null, cb));
        MatrixMessage message = new MatrixMessage(65, "{\"light\":1}".getBytes());
        // With CLOUD_ONLY the reply comes through the cloud, which answers with the same content.
        MatrixMessage reply = await(cb -> bind.sendDevice("robot", "pd-2", BindManager.Mode.CLOUD_ONLY, message, cb));
        assertEquals("{\"light\":1}", new String(reply.getContent()));
    }

    /** A message to a device on the LAN: the device stand-in answers the content reversed, the cloud its properties. */
    @Test
    public void sendsOnTheLanAndFallsBack() throws Exception {
        String pd = "0000A1B2C3D4";
        long id = cloud.registerDevice("robot", pd, "0123456789abcdef");
        signUp(newPhone());
        await(cb -> bind.bindDevice("robot", pd, null, cb));
        await(cb -> bind.listDevices(cb)); // hands the device's key to the LAN side
        MatrixMessage message = new MatrixMessage(65, "{\"light\":1}".getBytes());
        // LOCAL_FIRST finds no device on the LAN yet and falls back to the cloud's echo.
        MatrixMessage reply = await(cb -> bind.sendDevice("robot", pd, BindManager.Mode.LOCAL_FIRST, message, cb));
        assertEquals("{\"light\":1}", new String(reply.getContent())); // no device on the LAN: the cloud
        // The device uses the same physical id and key as the one the cloud knows, and
        // try-with-resources stops it before the test ends.
        try (DeviceStandIn device = new DeviceStandIn(pd, 7, 7, "0123456789abcdef").start()) {
            reply = await(cb -> bind.sendDevice("robot", pd, BindManager.Mode.LOCAL_ONLY, message, cb));
            // Only the LAN device reverses the content, so this proves the local path was taken.
            assertEquals("}1:\"thgil\"{", new String(reply.getContent()));
            cloud.pushOnline(id, false); // the cloud refuses: 3804
            // Marked offline, the cloud refuses the CLOUD_FIRST send, and the reversed reply shows
            // the fallback to the LAN.
            reply = await(cb -> bind.sendDevice("robot", pd, BindManager.Mode.CLOUD_FIRST, message, cb));
            assertEquals("}1:\"thgil\"{", new String(reply.getContent()));
        }
    }

    @Test
    public void keepsTimerTasksAndGroups() throws Exception {
        long id = cloud.registerDevice("robot", "pd-3", "aes-3");
        signUp(newPhone());
        await(cb -> bind.bindDevice("robot", "pd-3", null, cb));
        DeviceTimerManager timers = new DeviceTimerManager(id);
        // A fixed time point lets the listed task's time rule be compared exactly.
        long time = 1767261600000L;
        DeviceTask task = new DeviceTask("wake").setCommand(new MatrixMessage(65, new byte[] {1}))
                .setTimeRule(time, TimeCycle.week(TimeCycle.WEEK_MONDAY | TimeCycle.WEEK_FRIDAY));
        DeviceTask added = await(cb -> timers.addTask(task, cb));
        // setName changes and returns the same task object, so the update sends the whole task
        // under its new name.
        await(cb -> timers.updateTask(added.getId(), task.setName("wake up"), cb));
        await(cb -> timers.disableTask(added.getId(), cb));
        List<DeviceTask> tasks = await(cb -> timers.listTasks(cb));
        assertEquals("wake up", tasks.get(0).getName());
        // disableTask leaves the task with status 0.
        assertEquals(Integer.valueOf(0), tasks.get(0).getStatus());
        assertEquals(id, tasks.get(0).getDeviceId());
        assertEquals(time, tasks.get(0).getTimeRule().getTimePoint());
        // Monday and Friday combine to 0x22, bits 1 and 5, the same mask RulesTest gets from
        // parsing "week[1,5]".
        assertEquals(0x22, tasks.get(0).getTimeRule().getTimeCycle().getDays());
        await(cb -> timers.deleteTask(added.getId(), cb));
        assertTrue(((List<?>) await(cb -> timers.listTasks(cb))).isEmpty());

        DeviceTaskGroup group = new DeviceTaskGroup("night").add(new DeviceTask("dim")
                .setCommand(new MatrixMessage(66, new byte[] {2})).setTimeRule(time, TimeCycle.DAY));
        DeviceTaskGroup addedGroup = await(cb -> timers.addTaskGroup(group, cb));
        // add changes the group itself, so the update sends both tasks and the list later reports
        // two.
        await(cb -> timers.updateTaskGroup(addedGroup.getId(), group.add(new DeviceTask("off")
                .setCommand(new MatrixMessage(67, new byte[] {3})).setTimeRule(time, TimeCycle.ONCE)), cb));
        await(cb -> timers.disableTaskGroup(addedGroup.getId(), cb));
        List<DeviceTaskGroup> groups = await(cb -> timers.listTaskGroups(cb));
        assertEquals(2, groups.get(0).getTasks().size());
        // Disabling the group sets status 0 on its tasks, checked on the task added by the update.
        assertEquals(Integer.valueOf(0), groups.get(0).getTasks().get(1).getStatus());
        await(cb -> timers.deleteTaskGroup(addedGroup.getId(), cb));
        assertTrue(((List<?>) await(cb -> timers.listTaskGroups(cb))).isEmpty());
    }
}
