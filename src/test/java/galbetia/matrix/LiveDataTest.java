/*
 * Checks pushed live data using one account and one device for every test in the class. The first
 * @Before stores them in static fields, and later tests only log in again. Receivers record what
 * they get as strings in received, a CopyOnWriteArrayList, so it can be read while receivers
 * append. waitFor runs the main looper until a condition holds. The tests cover delivery and
 * filtering of each kind of push, fast-report renewal ending once disabled, and resubscription
 * after the gateway connection is lost.
 */
package galbetia.matrix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import galbetia.matrix.app.DeviceDataManager;
import galbetia.matrix.app.Matrix;
import galbetia.matrix.subscription.ClassTopic;
import galbetia.matrix.subscription.Topic;

import android.os.Looper;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;

/** One account and device for all tests: the SDK keeps one gateway connection, signed in once. */
public class LiveDataTest extends CloudTest {
    private static String phone;
    private static long deviceId;
    private final List<String> received = new CopyOnWriteArrayList<>();

    @Before
    public void signIn() throws Exception {
        // Only the first test to run registers, signs up and binds; the others reuse the stored
        // account and log in again.
        if (phone == null) {
            phone = newPhone();
            deviceId = cloud.registerDevice("robot", "pd-20", "aes");
            signUp(phone);
            await(cb -> Matrix.bindManager().bindDevice("robot", "pd-20", null, cb));
        } else {
            await(cb -> Matrix.accountManager().login(phone, "secret", cb));
        }
        // A new test instance brings an empty received list, so the property receiver is
        // registered again after each init.
        Matrix.deviceDataManager().registerPropertyReceiver((subDomain, id, value) -> received.add(subDomain + id + value));
    }

    @Test
    public void receivesLiveData() throws Exception {
        DeviceDataManager devices = Matrix.deviceDataManager();
        devices.registerOnlineStatusListener((subDomain, id, online) -> received.add("online " + online));
        Matrix.classDataManager().registerDataReceiver((className, opType, data) -> received.add(className + data));
        Matrix.dataManager().registerDataReceiver(data -> received.add(data.getType() + data.getKey() + data.getValue()));
        await(cb -> devices.subscribeProperty("robot", deviceId, cb));
        await(cb -> devices.subscribeOnlineStatus("robot", deviceId, cb));
        Map<String, Object> owner = Collections.singletonMap("owner", 5);
        await(cb -> Matrix.classDataManager().subscribe("Contact", owner, ClassTopic.OPTYPE_UPDATE, cb));
        await(cb -> Matrix.dataManager().subscribe(Topic.customTopic("robot", "alarm", "k1"), cb));
        await(cb -> devices.enableDeviceFastReport("robot", deviceId, 5, cb));
        cloud.pushProperty(deviceId, Collections.singletonMap("light", 1));
        cloud.pushOnline(deviceId, false);
        // The map is copied into a HashMap so the owner value can be changed for the second push.
        Map<String, Object> other = new HashMap<>(Collections.singletonMap("owner", 6));
        // The owner 6 update must be filtered out by the owner 5 subscription, and the owner 5
        // delete by its update-only type; only the last push should arrive.
        cloud.pushClassData("Contact", ClassTopic.OPTYPE_UPDATE, other);
        other.put("owner", 5);
        cloud.pushClassData("Contact", ClassTopic.OPTYPE_DELETE, other);
        cloud.pushClassData("Contact", ClassTopic.OPTYPE_UPDATE, owner);
        cloud.pushCustomData("robot", "alarm", "k1", Collections.singletonMap("level", 2));
        // The strings follow the receivers' formats: sub-domain, id and value for a property,
        // class name and data for class data, and type, key and value for custom data.
        List<String> expected = Arrays.asList("robot" + deviceId + "{\"light\":1}", "online false",
                "Contact{\"owner\":5}", "alarmk1{\"level\":2}");
        waitFor(() -> received.containsAll(expected));
        assertTrue(received.toString(), received.containsAll(expected));
        // The matching class push must be delivered exactly once.
        assertEquals(1, Collections.frequency(received, "Contact{\"owner\":5}"));
        assertFalse(received.contains("Contact{\"owner\":6}"));
    }

    /**
     * Fast report enabled twice, then disabled while its renewal is on its way (the cloud, held
     * here, answers after): it renews no more.
     */
    @Test
    public void fastReportStopsWhenDisabled() throws Exception {
        DeviceDataManager devices = Matrix.deviceDataManager();
        await(cb -> devices.enableDeviceFastReport("robot", deviceId, 5, cb));
        await(cb -> devices.enableDeviceFastReport("robot", deviceId, 5, cb));
        // Records the fast-report end time after the second enable, to detect the renewal below.
        long asked = cloud.fastReportUntil("pd-20");
        // Holding the cloud object's monitor delays the cloud's answer while 60 s of looper time
        // pass and the disable is sent, so the renewal request made in that window is answered
        // only after the disable.
        synchronized (cloud) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
            await(cb -> devices.disableDeviceFastReport("robot", deviceId, cb));
        }
        // Waits until the delayed renewal lands, then records its end time after a short settle.
        waitFor(() -> cloud.fastReportUntil("pd-20") != asked);
        Thread.sleep(300);
        long renewed = cloud.fastReportUntil("pd-20");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        Thread.sleep(300);
        // Another 60 s of looper time must bring no further renewal.
        assertEquals(renewed, cloud.fastReportUntil("pd-20"));
    }

    /**
     * The connection is reset, ended, then closed by the gateway with the normal code. Each time
     * the gateway refuses the expired token of the new connection: refreshed, it signs in again.
     */
    @Test
    public void resubscribesAfterAReconnect() throws Exception {
        await(cb -> Matrix.deviceDataManager().subscribeProperty("robot", deviceId, cb));
        // A one-second access token has expired by the time each reconnect happens after the 1.1 s
        // sleep.
        cloud.setTokenLifetime(1000, TimeUnit.DAYS.toMillis(30));
        for (int loss = 0; loss < 3; loss++) {
            Thread.sleep(1100);
            // The first two losses drop the connections, passing true only the first time; the
            // third closes them normally.
            if (loss < 2) cloud.dropConnections(loss == 0);
            else cloud.closeConnections();
            String after = "robot" + deviceId + "{\"loss" + loss + "\":";
            // Pushes a new property value, up to 200 times, until one with this loss's key
            // arrives; waitFor(() -> true) just runs the looper once.
            for (int i = 0; i < 200 && received.stream().noneMatch(r -> r.startsWith(after)); i++) {
                cloud.pushProperty(deviceId, Collections.singletonMap("loss" + loss, i));
                waitFor(() -> true);
                Thread.sleep(50);
            }
            assertTrue("loss " + loss, received.stream().anyMatch(r -> r.startsWith(after)));
        }
    }

    /** Runs the main looper until done (or for 4 s at most), and once more. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 200 passes of 20 ms each, about 4 s plus looper time.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
