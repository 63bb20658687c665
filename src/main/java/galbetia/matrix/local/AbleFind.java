/*
 * Finds devices on the local network. The constructor prepares a listener, which is given this
 * object as its receiver, and a broadcast of message code 30 carrying the domain id. execute
 * starts both tasks with the same callback. onReceive decodes code 31 replies into LocalDevice
 * objects and forwards those whose domain is 0 or matches the local one; cancel stops both tasks.
 * startFindTamp records when discovery began, so subclasses can work out the remaining time.
 */
package galbetia.matrix.local;

import galbetia.matrix.DeviceMessage;
import galbetia.matrix.MatrixCallback;
import galbetia.matrix.MatrixReceiver;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;

public class AbleFind implements MatrixReceiver<DeviceMessage> {
    private final ListenTask listenTask;
    private final BroadcastTask broadcastTask;
    protected final MatrixReceiver<LocalDevice> receiver;
    public final long startFindTamp;

    public AbleFind(int timeout_ms, int port, MatrixReceiver<LocalDevice> receiver) {
        // The second listener argument is capped at 1000 ms: a timeout of 5000 gives 1000, and a
        // timeout of 300 gives 300.
        listenTask = new ListenTask(timeout_ms, Math.min(1000, timeout_ms), this);
        // Eight big-endian bytes holding the domain id shifted left by 16 bits, so the low two
        // bytes are zero; domainId 5 becomes 00 00 00 00 00 05 00 00.
        byte[] content = ByteBuffer.allocate(Long.SIZE / Byte.SIZE).putLong(MatrixLocal.domainId << 16).array();
        startFindTamp = System.currentTimeMillis();
        // 30: 设备发现广播请求
        DeviceMessage message = new DeviceMessage(30, content);
        broadcastTask = new BroadcastTask(timeout_ms, port, message);
        this.receiver = receiver;
    }

    static LocalDevice parseFindDevice(byte[] contentBytes, byte version) {
        String ipAddress = "";
        byte deviceType = 0x0;
        // The device type stays 0, status -1 and cloud status 0 when the version carries no bytes
        // for them.
        byte deviceStatus = -1;
        byte cloudConfigStatus=0;
        ByteBuffer content = ByteBuffer.wrap(contentBytes);
        byte[] ipBytes = LocalUtils.iterateBytes(content, 4);
        try {
            InetAddress inet4Address = InetAddress.getByAddress(ipBytes);
            ipAddress = inet4Address.getHostAddress();
        } catch (UnknownHostException e) {
            // An address of the wrong length is only logged; ipAddress stays empty and parsing
            // goes on.
            e.printStackTrace();
        }
        String name;
        long physicalId;
        long mainDomainId = 0L;
        // After the 4-byte address, version 1 has a 16-byte name, a 6-byte physical id and a
        // 2-byte domain. Other versions have the id and domain first, then, above version 4, a
        // type byte, a status byte, a cloud status byte from version 7, and one skipped byte. All
        // remaining bytes form the name.
        if (version == 1) {
            name = new String(LocalUtils.iterateBytes(content, 16));
            byte[] physicalIdBytes = LocalUtils.iterateBytes(content, 6);
            physicalId = LocalUtils.parseLong(physicalIdBytes);
            mainDomainId = LocalUtils.parseLong(LocalUtils.iterateBytes(content, 2));
        } else {
            byte[] physicalIdBytes = LocalUtils.iterateBytes(content, 6);
            physicalId = LocalUtils.parseLong(physicalIdBytes);
            mainDomainId = LocalUtils.parseLong(LocalUtils.iterateBytes(content, 2));
            if (version > 4) {
                deviceType = content.get();
                deviceStatus = content.get();
                if(version >= 7){
                    cloudConfigStatus=content.get();
                }
                content.get();
            }
            // The name takes every remaining byte, decoded with the platform default charset.
            name = new String(LocalUtils.iterateBytes(content, content.remaining()));
        }
        return new LocalDevice(ipAddress, physicalId, mainDomainId, name, deviceType, deviceStatus,cloudConfigStatus);
    }

    static boolean isValid(LocalDevice device) {
        // A device reporting domain 0 passes whatever the local domain is.
        return (device.mainDomainId == 0 || device.mainDomainId == MatrixLocal.domainId);
    }

    public void execute(MatrixCallback<Void> callback) {
        listenTask.execute(callback);
        broadcastTask.execute(callback);
    }

    @Override
    public void onReceive(DeviceMessage message) {
        // 31: 设备发现应答
        if (message.code == 31) {
            LocalDevice device = parseFindDevice(message.getContent() ,message.version);
            if (isValid(device))
                if (receiver != null) receiver.onReceive(device);
        }
    }

    public void cancel() {
        listenTask.cancel();
        broadcastTask.cancel();
    }
}
