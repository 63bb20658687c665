/*
 * Tests AbleFind LAN discovery on the loopback address, using FindRun to collect reports from a
 * DeviceStandIn. The checks cover one report per device reply, how the reported fields depend on
 * the reply version, skipping a device in another domain, and error 1993 when the time limit
 * passes with nothing found.
 */
package galbetia.matrix.local;

import static galbetia.matrix.local.FindRun.ID;
import static galbetia.matrix.local.FindRun.KEY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import standin.device.DeviceStandIn;

public class AbleFindTest {
    @BeforeClass
    public static void lan() {
        // Sets the loopback broadcast address and MatrixLocal domain 7 once, before any find in
        // this class.
        FindRun.lan();
    }

    /** LAN discovery: the stand-in answers each broadcast, and each answer is reported once. */
    @Test
    public void findsTheDeviceOncePerReply() throws Exception {
        // FindRun(2) cancels the find at the second report, which lets await return well before
        // the 6000 ms limit.
        FindRun run = new FindRun(2);
        run.start(new AbleFind(6000, 6689, run));
        Thread.sleep(300); // the first broadcast meets no device; the listener is open by the next
        try (DeviceStandIn device = new DeviceStandIn(ID, 7, 5, KEY).start()) {
            run.await(9000);
            assertNull(run.error);
            assertEquals(2, run.found.size());
            // The device counted exactly two replies, matching the two reports, so no reply is
            // reported twice.
            assertEquals(2, device.findReplies());
            LocalDevice found = run.found.get(0);
            // The number is the last eight hex digits of ID "0000A1B2C3D4", read as a number.
            assertEquals(0xA1B2C3D4L, found.physicalId);
            assertEquals("127.0.0.1", found.ipAddress);
            assertEquals(device.name, found.name);
        }
    }

    @Test
    public void readsEachReplyVersionAndSkipsAnotherDomain() throws Exception {
        // Each version gets its own device, which is closed before the next one starts.
        for (int version : new int[]{1, 5, 7}) {
            // Domain 0 (version 1 here) matches any domain.
            try (DeviceStandIn device = new DeviceStandIn(ID, version == 1 ? 0 : 7, version, KEY).start()) {
                FindRun run = new FindRun(1);
                run.start(new AbleFind(5000, 6689, run)).await(7000);
                LocalDevice found = run.found.get(0);
                assertEquals(0xA1B2C3D4L, found.physicalId);
                // The reported name is compared after trim, so surrounding padding is allowed.
                assertEquals(device.name, found.name.trim());
                // Versions 1 give -1, and versions 5 and 7 give 2.
                assertEquals(version < 5 ? -1 : 2, found.deviceStatus);
                // Only version 7 gives 1, so versions 1 and 5 give 0.
                assertEquals(version < 7 ? 0 : 1, found.cloudConfigStatus);
            }
        }
        // Domain 99 differs from the domain 7 set by lan(). The device does reply, but the find
        // must report nothing and end with 1993 after its 1500 ms limit.
        try (DeviceStandIn device = new DeviceStandIn(ID, 99, 5, KEY).start()) {
            FindRun run = new FindRun(1);
            run.start(new AbleFind(1500, 6689, run)).await(4000);
            assertEquals(1993, run.error.getErrorCode());
            assertTrue(device.findReplies() > 0);
            assertTrue(run.found.isEmpty());
        }
    }

    /** Nothing answers: 1993 soon after the timeout. */
    @Test
    public void nothingAnswers() throws Exception {
        FindRun run = new FindRun(1);
        // The 600 ms limit leaves the 3000 ms wait ample room for the error to arrive.
        run.start(new AbleFind(600, 6689, run)).await(3000);
        assertEquals(1993, run.error.getErrorCode());
    }
}
