/*
 * Listens on UDP port 8689 on a background thread and passes each parsed DeviceMessage to the
 * listener until timeout_ms has passed or cancel() is called. The cancel flag is volatile because
 * the listening thread reads it while other threads set it. Once the socket is closed, the
 * callback gets success if cancel() was called and error 1993 otherwise.
 */
package galbetia.matrix.local;

import galbetia.matrix.DeviceMessage;
import galbetia.matrix.MatrixCallback;
import galbetia.matrix.MatrixError;
import galbetia.matrix.MatrixReceiver;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;

class ListenTask {
    private final int timeout_ms;
    private final int interval_ms;
    private final MatrixReceiver<DeviceMessage> listener;
    private volatile boolean cancel;

    public ListenTask(int timeout_ms, int interval_ms, MatrixReceiver<DeviceMessage> listener) {
        this.timeout_ms = timeout_ms;
        this.interval_ms = interval_ms;
        this.listener = listener;
    }

    public void execute(final MatrixCallback<Void> callback) {
        new Thread() {
            @Override
            public void run() {
                // A datagram longer than 84 bytes is cut to this size by receive, so
                // DeviceMessage.fromBytes never sees more than 84 bytes.
                byte[] bytes = new byte[84];
                DatagramPacket packet = new DatagramPacket(bytes, bytes.length);
                DatagramSocket socket = null;

                try {
                    socket = new DatagramSocket(8689);
                    // receive blocks for at most interval_ms, so the loop rechecks the elapsed
                    // time and the cancel flag at least that often. With timeout_ms 10000 and
                    // interval_ms 1000, a cancel is noticed within about one second.
                    socket.setSoTimeout(interval_ms);
                    long startTime = System.currentTimeMillis();
                    while ((System.currentTimeMillis() - startTime < timeout_ms) & !cancel) {
                        try {
                            socket.receive(packet);
                            // Copies only the received bytes into an array of exactly that length,
                            // so leftover bytes in the reused buffer are never parsed.
                            ByteBuffer buffer = ByteBuffer.allocate(packet.getLength());
                            bytes = buffer.put(packet.getData(), 0, packet.getLength()).array();
                            DeviceMessage message = DeviceMessage.fromBytes(bytes);
                            listener.onReceive(message);
                        } catch (SocketTimeoutException | MatrixError e) {
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (socket != null) {
                        socket.close();
                    }
                }

                // Any end without a cancel reports error 1993, including a failure to bind the
                // port.
                if (cancel) {
                    callback.success(null);
                } else {
                    callback.error(new MatrixError(1993,
                            "Listen local message timeout"));
                }
            }
        }.start();
    }

    public void cancel() {
        cancel = true;
    }
}
