/*
 * Tests I18NAbleFind on the loopback address. In NET.CLOUD mode a version-7 device is given the
 * cloud address and port and is reported once it says it is connected. A version-5 device, which
 * never reports a connection, is skipped in CLOUD mode but reported in LOCAL mode. A version-1
 * device is reported without an IP address.
 */
package galbetia.matrix.local;

import static galbetia.matrix.local.FindRun.ID;
import static galbetia.matrix.local.FindRun.KEY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import galbetia.matrix.local.SmartModeNetConfigManager.NET;

import org.junit.BeforeClass;
import org.junit.Test;

import standin.device.DeviceStandIn;

public class I18NAbleFindTest {
    @BeforeClass
    public static void lan() {
        FindRun.lan();
    }

    private static FindRun find(NET net, int timeout_ms) {
        FindRun run = new FindRun(1);
        return run.start(new I18NAbleFind(net, timeout_ms, 6689, "127.0.0.1", "cloud-public-key".getBytes(), 5000, run));
    }

    /** LAN discovery: a version-7 device gets the cloud information, then its status says it is connected. */
    @Test
    public void givesAVersion7DeviceTheCloudAndReportsItConnected() throws Exception {
        try (DeviceStandIn device = new DeviceStandIn(ID, 7, 7, KEY).start()) {
            FindRun run = find(NET.CLOUD, 6000).await(9000);
            assertNull(run.error);
            // The address and port the device received are exactly the ones passed in find().
            assertEquals("127.0.0.1", device.cloudAddress());
            assertEquals(5000, device.cloudPort());
            assertEquals(0xA1B2C3D4L, run.found.get(0).physicalId);
        }
    }

    @Test
    public void cloudModeSkipsADeviceNotConnectedLocalModeDoesNot() throws Exception {
        try (DeviceStandIn device = new DeviceStandIn(ID, 7, 5, KEY).start()) {
            // The device replies, yet CLOUD mode reports nothing and ends with 1993 once its 1500
            // ms limit passes.
            FindRun cloud = find(NET.CLOUD, 1500).await(4000);
            assertEquals(1993, cloud.error.getErrorCode());
            assertTrue(cloud.found.isEmpty() && device.findReplies() > 0);
            // The same device, found again in LOCAL mode, is reported even though it is not
            // connected.
            assertEquals(1, find(NET.LOCAL, 5000).await(7000).found.size());
        }
    }

    /** Versions 4 and older are reported from their 27, which carries no address. */
    @Test
    public void findsAVersion1DeviceByItsLinkReply() throws Exception {
        try (DeviceStandIn device = new DeviceStandIn(ID, 7, 1, KEY).start()) {
            LocalDevice found = find(NET.CLOUD, 5000).await(7000).found.get(0);
            assertEquals(0xA1B2C3D4L, found.physicalId);
            // The domain id comes from the device's domain, 7.
            assertEquals(7, found.mainDomainId);
            assertEquals(device.name, found.name.trim());
            // The reply that reports this version carries no address, so ipAddress stays null.
            assertNull(found.ipAddress);
        }
    }
}
