/*
 * Tests LocalDeviceManager.sendDevice against a DeviceStandIn. With no key or a wrong key, the
 * send reports error 1999; with the right key, it returns the device's answer; once the device is
 * gone, it reports 1993. The send helper also checks that every send reports exactly once.
 */
package galbetia.matrix.local;

import static galbetia.matrix.local.FindRun.ID;
import static galbetia.matrix.local.FindRun.KEY;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import galbetia.matrix.MatrixCallback;
import galbetia.matrix.MatrixError;
import galbetia.matrix.MatrixMessage;

import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

import standin.device.DeviceStandIn;

/** The paths that the local modes of BindManager.sendDevice rest on. */
public class LocalDeviceManagerTest {
    @BeforeClass
    public static void lan() {
        FindRun.lan();
    }

    /**
     * Keys set through updateDeviceToken persist across sends within one test, because each test
     * instance has one manager.
     */
    private final LocalDeviceManager manager = new LocalDeviceManager();

    /** Sends "on" with code 68; answers the one report (a MatrixMessage or a MatrixError). */
    private Object send(String physicalDeviceId) throws InterruptedException {
        final BlockingQueue<Object> reports = new LinkedBlockingQueue<>();
        manager.sendDevice(physicalDeviceId, new MatrixMessage(68, "on".getBytes()), new MatrixCallback<MatrixMessage>() {
            @Override
            public void success(MatrixMessage data) {
                reports.add(data);
            }

            @Override
            public void error(MatrixError error) {
                reports.add(error);
            }
        });
        // The first report must arrive within 8 s. The extra 300 ms poll then checks that no
        // second report follows.
        Object report = reports.poll(8, TimeUnit.SECONDS);
        assertTrue(report != null && reports.poll(300, TimeUnit.MILLISECONDS) == null);
        return report;
    }

    private int errorCode(String physicalDeviceId) throws InterruptedException {
        // If the send succeeded, this cast throws, and the test fails.
        return ((MatrixError) send(physicalDeviceId)).getErrorCode();
    }

    @Test
    public void sendsWithTheDevicesKeyAndReportsEachFailure() throws Exception {
        // No device is running and no key is set yet.
        assertEquals(1999, errorCode(ID)); // no key
        try (DeviceStandIn device = new DeviceStandIn(ID, 7, 5, KEY).start()) {
            // The key is stored under the lowercase id "0000a1b2c3d4" but sent to "0000A1B2C3D4".
            // The send succeeds, so the key lookup ignores case.
            manager.updateDeviceToken(Collections.singletonMap(ID.toLowerCase(), KEY));
            MatrixMessage answer = (MatrixMessage) send(ID);
            // The answer keeps the request's code 68 and carries the device's reply "no".
            assertEquals(68, answer.code);
            assertArrayEquals("no".getBytes(), answer.getContent());
            // The later uppercase entry replaces the earlier one. The send fails, so the wrong key
            // is the one being used.
            manager.updateDeviceToken(Collections.singletonMap(ID, "fedcba9876543210"));
            assertEquals(1999, errorCode(ID)); // the device cannot read it and does not answer
        }
        // With the right key restored, the only failure left is the closed device, which gives
        // 1993.
        manager.updateDeviceToken(Collections.singletonMap(ID, KEY));
        assertEquals(1993, errorCode(ID)); // gone: looked for again, not found
    }
}
