/*
 * Walks through the SDK as an app would against separately running cloud and device services,
 * printing each step instead of asserting. It relies on the galbetia.router property being set
 * before it runs, since it reads the verify code from that address. The steps run in a fixed
 * order: an argument check, a call while logged out, sign-up and login, binding and profile, a
 * timer task, a blob round trip, a pushed property after a cloud send, LAN discovery and a LAN
 * send, firmware and weather queries, and finally unbinding.
 */
package galbetia.matrix;

import static galbetia.matrix.CloudTest.await;
import static org.robolectric.Shadows.shadowOf;

import galbetia.matrix.app.AccountManager;
import galbetia.matrix.app.BindManager;
import galbetia.matrix.app.DeviceTimerManager;
import galbetia.matrix.app.DownloadBlob;
import galbetia.matrix.app.Matrix;
import galbetia.matrix.app.UploadBlob;
import galbetia.matrix.ext.WeatherHelper;
import galbetia.matrix.local.AbleFind;
import galbetia.matrix.local.LocalDevice;
import galbetia.matrix.model.Device;
import galbetia.matrix.model.DeviceTask;
import galbetia.matrix.model.TimeCycle;
import galbetia.matrix.model.User;
import galbetia.matrix.model.VersionQuery;
import galbetia.matrix.model.VersionResponse;

import android.os.Looper;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The SDK used as an app would, against the running cloud and device stand-ins (see the README):
 * sign up, bind the stand-ins' device "0000A1B2C3D4", and use it through the cloud and on the LAN.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkExample {
    private static void step(Object what) {
        System.out.println("[SDK example] " + what);
    }

    @Test
    public void run() throws Exception {
        Matrix.init(RuntimeEnvironment.getApplication(), "galbetia", 7L, 1, 2);
        AccountManager accounts = Matrix.accountManager();
        BindManager bind = Matrix.bindManager();
        try {
            // The empty account is refused by a direct throw, so no callback is needed.
            accounts.requireVerifyCode("", 1, null);
        } catch (IllegalArgumentException e) {
            step("An empty account is refused: " + e.getMessage());
        }
        try {
            // No user is signed in yet, so the call fails with a MatrixError whose code is
            // printed.
            await(cb -> accounts.changeNickName("Ann", cb));
        } catch (MatrixError e) {
            step("Logged out, changeNickName reports " + e.getErrorCode() + " (NO_LOGIN)");
        }
        // "139" plus the clock's milliseconds modulo 10^8, for example "13912345678"; a remainder
        // below 10^7 yields a shorter number.
        String phone = "139" + System.currentTimeMillis() % 100000000;
        await(cb -> accounts.requireVerifyCode(phone, 1, cb));
        // Fetches the verify code as plain text from the cloud's /standin/verifyCode path for this
        // account.
        String code = new OkHttpClient().newCall(new Request.Builder().url(System.getProperty("galbetia.router")
                + "/standin/verifyCode?account=" + phone).build()).execute().body().string();
        step("Verify code sent to " + phone + ": " + code);
        User user = await(cb -> accounts.register(phone, null, "secret", code, "Ann", cb));
        step("Registered user " + user.userId);
        // Logging out and back in shows that the registered password works.
        accounts.logout();
        step("Logged in again as " + ((User) await(cb -> accounts.login(phone, "secret", cb))).userId);

        String pd = "0000A1B2C3D4";
        Device device = await(cb -> bind.bindDevice("robot", pd, "Robot", cb));
        await(cb -> bind.changeName(device.deviceId, "Hall robot", cb));
        List<Device> devices = await(cb -> bind.listDevices(cb));
        step("Bound devices: " + devices.get(0).name + " (" + devices.get(0).deviceId + ")");
        await(cb -> bind.setDeviceProfile("robot", device.deviceId, Collections.singletonMap("room", "hall"), cb));
        step("Device profile: " + await(cb -> bind.getDeviceProfile("robot", device.deviceId, cb)));

        DeviceTimerManager timers = new DeviceTimerManager(device.deviceId);
        // The task is set one hour ahead and repeats on Mondays.
        DeviceTask wake = new DeviceTask("wake up").setCommand(new MatrixMessage(65, "{\"light\":1}".getBytes()))
                .setTimeRule(System.currentTimeMillis() + 3600000, TimeCycle.week(TimeCycle.WEEK_MONDAY));
        await(cb -> timers.addTask(wake, cb));
        List<DeviceTask> tasks = await(cb -> timers.listTasks(cb));
        // getDays prints the bitmask as a decimal number.
        step("Timer tasks: " + tasks.get(0).getName() + ", " + tasks.get(0).getTimeRule().getTimeCycle().getDays());

        String url = await(cb -> Matrix.blobStoreManager().uploadBlob(new UploadBlob("notes", phone), "hello".getBytes(), null, cb));
        byte[] back = await(cb -> Matrix.blobStoreManager().downloadBlob(new DownloadBlob("notes", phone), cb));
        step("Blob at " + url + " reads back: " + new String(back));

        StringBuilder pushed = new StringBuilder();
        Matrix.deviceDataManager().registerPropertyReceiver((subDomain, id, value) -> pushed.append(value));
        await(cb -> Matrix.deviceDataManager().subscribeProperty("robot", device.deviceId, cb));
        MatrixMessage reply = await(cb -> bind.sendDevice("robot", pd, BindManager.Mode.CLOUD_ONLY,
                new MatrixMessage(65, "{\"light\":2}".getBytes()), cb));
        // Polls for up to 100 passes of 50 ms, running the looper so the property push can reach
        // the receiver.
        for (int i = 0; i < 100 && pushed.length() == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        step("The device answered " + new String(reply.getContent()) + "; the cloud pushed " + pushed);

        List<LocalDevice> lan = new CopyOnWriteArrayList<>();
        // A one-element array lets the lambda refer to the AbleFind it is passed to, which a local
        // variable cannot do inside its own initialiser.
        AbleFind[] find = new AbleFind[1];
        find[0] = new AbleFind(5000, 6689, each -> {
            lan.add(each);
            // Cancels after the first device, so execute can report back and await returns.
            find[0].cancel();
        });
        await(cb -> find[0].execute(cb));
        LocalDevice found = lan.get(0);
        // %012X prints the physical id as 12 uppercase hex digits, zero-padded.
        step(String.format("Found on the LAN: %s at %s, id %012X", found.name, found.ipAddress, found.physicalId));
        MatrixMessage local = await(cb -> bind.sendDevice("robot", pd, BindManager.Mode.LOCAL_ONLY,
                new MatrixMessage(65, "{\"light\":3}".getBytes()), cb));
        step("On the LAN, the device answered " + new String(local.getContent()));

        VersionResponse version = await(cb -> Matrix.otaManager().checkVersion(
                new VersionQuery("robot", VersionQuery.TYPE_MCU).setDeviceId(device.deviceId), cb));
        step("Firmware " + version.currentVersion + ", offered " + version.targetVersion);
        step("Weather: " + await(cb -> WeatherHelper.getCurrent(WeatherHelper.TYPE_WEATHER, "oslo", cb)));
        // Unbinding at the end leaves the device free to be bound by a later run.
        await(cb -> bind.unbindDevice(device.deviceId, cb));
        step("Unbound the device again; done");
    }
}
