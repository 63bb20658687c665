package galbetia.matrix.local;

import galbetia.matrix.DeviceMessage;
import galbetia.matrix.MatrixCallback;
import galbetia.matrix.MatrixError;
import galbetia.matrix.MatrixMessage;
import galbetia.matrix.MatrixReceiver;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Sends messages to devices on the LAN, encrypted with the AES keys the cloud hands out.
 * <p>
 * A device is named by the cloud's physicalDeviceId: its 6-byte physical id as 12 hex digits
 * (any case; see LocalDevice). sendDevice finds the device with a broadcast (code 30) the first
 * time, then sends to the address it answered from.
 */
public class LocalDeviceManager {
    /** How long sendDevice looks for a device, and then waits for its answer. */
    private static final int TIMEOUT_MS = 2000;
    private static final int DEVICE_PORT = 6689;
    /** physicalDeviceId (upper case) to AES key, as the device list last gave them. */
    private volatile Map<String, String> aesKeys = new HashMap<>();
    /** physicalDeviceId (upper case) to the device found on the LAN. */
    private final Map<String, LocalDevice> devices = new ConcurrentHashMap<>();
    /**
     * Changed only under the lock in sendDevice.
     */
    private int seq;

    /**
     * Keeps the AES keys of the user's devices (physicalDeviceId to key), replacing those given
     * before.
     */
    public void updateDeviceToken(Map<String, String> tokens) {
        // Keys are upper-cased so a lookup matches whatever case the cloud used. Null ids are
        // dropped. Of two ids differing only in case, the later entry wins.
        Map<String, String> keys = new HashMap<>();
        for (Map.Entry<String, String> entry : tokens.entrySet())
            if (entry.getKey() != null) keys.put(entry.getKey().toUpperCase(Locale.US), entry.getValue());
        aesKeys = keys;
    }

    /**
     * Sends a message to the device on the LAN, encrypted with its key, and reports its answer,
     * once, on a background thread. A device with no key (1999), not found (1993) or not
     * answering in time (1999) is reported as an error. Calls are served one at a time.
     */
    public void sendDevice(final String physicalDeviceId, final MatrixMessage message, final MatrixCallback<MatrixMessage> callback) {
        new Thread() {
            @Override
            public void run() {
                // Serializes the sends: seq changes here, and a lookup that misses would otherwise
                // start several finds at once.
                synchronized (LocalDeviceManager.this) {
                    final String id = physicalDeviceId.toUpperCase(Locale.US);
                    String key = aesKeys.get(id);
                    if (key == null) {
                        callback.error(new MatrixError(1999, "No AES key for device " + id));
                        return;
                    }
                    LocalDevice device = devices.get(id);
                    if (device == null) device = find(id);
                    if (device == null) {
                        callback.error(new MatrixError(1993, "Device " + id + " not found on the LAN"));
                        return;
                    }
                    // seq runs 1 to 11 and then back to 0, so the local port cycles through 6691
                    // to 6702. A late answer to one send then usually arrives on a port other than
                    // the next send's.
                    seq = seq > 10 ? 0 : seq + 1;
                    // A new DeviceMessage takes a fresh msgId, and the answer must carry that id
                    // to be accepted.
                    sendDeviceByUdp(device.ipAddress, new DeviceMessage(message.code, message.getContent()), key,
                            TIMEOUT_MS, 6691 + seq, new MatrixCallback<DeviceMessage>() {
                                @Override
                                public void success(DeviceMessage data) {
                                    callback.success(data);
                                }

                                @Override
                                public void error(MatrixError error) {
                                    // The device may have left or moved: look for it again next time.
                                    devices.remove(id);
                                    callback.error(error);
                                }
                            });
                }
            }
        }.start();
    }

    /**
     * Looks for the device with a broadcast; keeps every device that answers.
     */
    private LocalDevice find(final String id) {
        // Held in an array so the receiver can cancel the finder it belongs to.
        final AbleFind[] find = new AbleFind[1];
        final CountDownLatch done = new CountDownLatch(1);
        find[0] = new AbleFind(TIMEOUT_MS, DEVICE_PORT, new MatrixReceiver<LocalDevice>() {
            @Override
            public void onReceive(LocalDevice device) {
                // Every device that answers is kept, not only the one sought, so a later send to
                // it skips the broadcast.
                String found = physicalDeviceId(device.physicalId);
                devices.put(found, device);
                // The sought device has answered, so the broadcast stops.
                if (found.equals(id)) find[0].cancel();
            }
        });
        find[0].execute(new MatrixCallback<Void>() {
            @Override
            public void success(Void data) {
                done.countDown();
            }

            @Override
            public void error(MatrixError error) {
                done.countDown();
            }
        });
        try {
            // Waits at most 4000 ms. The result is whatever devices holds afterwards, so a device
            // that answered is found even when the wait ran out.
            done.await(2 * TIMEOUT_MS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag for the sending thread.
            Thread.currentThread().interrupt();
        }
        return devices.get(id);
    }

    /**
     * Sends a message to ipAddress:6689 from the local port and waits, on the calling thread,
     * for the answer with the same msgId from that address; reports it, or an error, once.
     * A null secureKey sends plain.
     */
    void sendDeviceByUdp(String ipAddress, DeviceMessage msg, String secureKey, int timeout_ms, int port, MatrixCallback<DeviceMessage> callback) {
        DatagramSocket socket = null;
        try {
            // Created unbound so SO_REUSEADDR is set before bind. That lets a port of the cycle be
            // bound again while an earlier socket on it is still closing.
            socket = new DatagramSocket(null);
            socket.setReuseAddress(true);
            socket.bind(new InetSocketAddress(port));
            InetAddress address = InetAddress.getByName(ipAddress);
            byte[] bytes = new SecuritySession(secureKey).encrypt(msg);
            long end = System.currentTimeMillis() + timeout_ms;
            // A timeout of 0 or less sends nothing and reports the timeout at once.
            if (timeout_ms > 0)
                socket.send(new DatagramPacket(bytes, bytes.length, address, DEVICE_PORT));
            // A datagram longer than 30 KB is cut to this size and then fails the length check in
            // fromBytes.
            byte[] buffer = new byte[30 * 1024];
            for (long left = timeout_ms; left > 0; left = end - System.currentTimeMillis()) {
                // The receive timeout shrinks to the time left, so the whole wait stays within
                // timeout_ms. left is always above 0 here, so the timeout is never the infinite 0.
                socket.setSoTimeout((int) left);
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                try {
                    socket.receive(packet);
                    // Trimmed to the datagram's own length, which fromBytes checks against the
                    // header.
                    DeviceMessage reply = SecuritySession.decrypt(Arrays.copyOf(buffer, packet.getLength()), secureKey);
                    // A packet from another address or with another msgId is ignored, and the wait
                    // continues.
                    if (address.equals(packet.getAddress()) && reply.msgId == msg.msgId) {
                        callback.success(reply);
                        return;
                    }
                } catch (SocketTimeoutException | MatrixError | GeneralSecurityException e) {
                    // Nothing yet, or a packet that is not the answer: wait on.
                }
            }
            callback.error(new MatrixError(1999, "Local response timeout"));
        } catch (IOException | GeneralSecurityException e) {
            callback.error(new MatrixError(e));
        } finally {
            if (socket != null) socket.close();
        }
    }

    /**
     * Null when the device list gave no key for this device.
     */
    String getAESKey(LocalDevice device) {
        return aesKeys.get(physicalDeviceId(device.physicalId));
    }

    private static String physicalDeviceId(long physicalId) {
        // For example, 0xA1B2C3D4 gives "0000A1B2C3D4", in upper case like the keys of aesKeys and
        // devices.
        return String.format(Locale.US, "%012X", physicalId);
    }
}
