package galbetia.matrix.local;

import galbetia.matrix.DeviceMessage;
import galbetia.matrix.MatrixCallback;
import galbetia.matrix.MatrixError;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Broadcasts a message on the LAN, on a thread of its own: at once and then once a second, until
 * the timeout passes or cancel() is called, so that a device that missed one broadcast, or
 * changed after answering it, answers the next. The callback hears only of a failure to send.
 * <p>
 * The broadcast address is the setting (Java system property) {@code galbetia.lan.broadcast},
 * 255.255.255.255 by default.
 */
class BroadcastTask {
    private static final int INTERVAL_MS = 1000;
    private final int timeout_ms;
    private final int port;
    private final DeviceMessage message;
    /**
     * Volatile because cancel() runs on another thread and the loop reads the flag before each
     * send.
     */
    private volatile boolean cancel;

    public BroadcastTask(int timeout_ms, int port, DeviceMessage message) {
        this.timeout_ms = timeout_ms;
        this.port = port;
        this.message = message;
    }

    public void execute(final MatrixCallback<Void> callback) {
        new Thread() {
            @Override
            public void run() {
                DatagramSocket socket = null;
                try {
                    // Read on each execute, so a changed property applies to the next broadcast.
                    InetAddress address = InetAddress.getByName(System.getProperty("galbetia.lan.broadcast", "255.255.255.255"));
                    socket = new DatagramSocket();
                    // Sending to a broadcast address throws unless this option is set.
                    socket.setBroadcast(true);
                    byte[] bytes = message.toBytes();
                    long end = System.currentTimeMillis() + timeout_ms;
                    // With a 2000 ms timeout this sends at about 0 and 1000 ms, then stops. Cancel
                    // is seen only between sends, so it can take up to a second to stop.
                    for (long left = timeout_ms; left > 0 && !cancel; left = end - System.currentTimeMillis()) {
                        socket.send(new DatagramPacket(bytes, bytes.length, address, port));
                        // The last sleep is cut to the time left, so the loop never outlasts the
                        // timeout.
                        Thread.sleep(Math.min(INTERVAL_MS, left));
                    }
                } catch (IOException e) {
                    // Only a send failure reaches the callback. Success is never reported here.
                    callback.error(new MatrixError(e));
                } catch (InterruptedException e) {
                    // Stops broadcasting.
                } finally {
                    // Closed on every path: timeout, cancel, interrupt or error.
                    if (socket != null) socket.close();
                }
            }
        }.start();
    }

    public void cancel() {
        cancel = true;
    }
}
