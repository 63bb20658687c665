/*
 * Checks DeviceMessage's byte form and SecuritySession encryption without any cloud. A message
 * survives the round trip, and each damaged packet makes fromBytes throw MatrixError instead of
 * returning a message. An encrypted packet opens only with the 16-character key it was sealed
 * with.
 */
package galbetia.matrix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import galbetia.matrix.local.SecuritySession;

import java.security.GeneralSecurityException;
import java.util.Arrays;

import org.junit.Test;

public class DeviceMessageTest {
    @Test
    public void unreadablePacketsThrowMatrixError() throws Exception {
        byte[] good = new DeviceMessage(68, "on".getBytes()).toBytes();
        assertEquals(68, DeviceMessage.fromBytes(good).code);
        // An encrypted packet carries 2 in byte 2 (asserted below); 5 there must make the packet
        // unreadable.
        byte[] badSecurity = good.clone();
        badSecurity[2] = 5;
        // The cases are a bare three-byte packet, the good packet one byte short, the good packet
        // cut or padded to 20 bytes, and the packet with the bad byte 2.
        for (byte[] bad : new byte[][]{{1, 0, 0}, Arrays.copyOf(good, good.length - 1), Arrays.copyOf(good, 20), badSecurity}) {
            try {
                DeviceMessage.fromBytes(bad);
                fail("read " + Arrays.toString(bad));
            } catch (MatrixError expected) {
            }
        }
    }

    @Test
    public void anEncryptedPacketNeedsTheRightKey() throws Exception {
        DeviceMessage message = new DeviceMessage(68, "on".getBytes());
        byte[] packet = new SecuritySession("0123456789abcdef").encrypt(message);
        assertEquals(2, packet[2]);
        DeviceMessage read = SecuritySession.decrypt(packet, "0123456789abcdef");
        assertEquals(message.msgId, read.msgId);
        assertArrayEquals("on".getBytes(), read.getContent());
        // Both a null key and a different key must raise GeneralSecurityException rather than
        // yield a message.
        for (String key : new String[]{null, "fedcba9876543210"}) {
            try {
                SecuritySession.decrypt(packet, key);
                fail("read with " + key);
            } catch (GeneralSecurityException expected) {
            }
        }
    }
}
