/*
 * Extends discovery so that devices can also receive cloud settings. onReceive accepts code 27
 * from devices of version 4 or lower, decoded by parseLinkDevice, and code 31 from higher
 * versions, decoded with the base parser. A device of version 7 or higher with a nonzero cloud
 * status is sent a 74-byte message 32 holding the cloud port, public key and address. Otherwise,
 * in LOCAL mode the device is reported at once. In other modes it is queried with message 3 and
 * reported only if its reply shows working state 6 and cloud configured.
 */
package galbetia.matrix.local;

import galbetia.matrix.DeviceMessage;
import galbetia.matrix.MatrixCallback;
import galbetia.matrix.MatrixError;
import galbetia.matrix.MatrixReceiver;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;

public class I18NAbleFind extends AbleFind {
    /**
     * Holds the whole search budget, so onReceive can compute how much time is left.
     */
    private int mTimeout_ms;
    private SmartModeNetConfigManager.NET mNetConfig;
    //云地址
    private String mRedirectAddress;
    //加密使用的云端公钥
    private byte[] mCloudPublicKey;
    //云端端口
    private int mCloudPort;
    //查询到设备后与设备确认连接地址成功
    private static final int PCT_STATE_CONNECT_CLOUD = 6;
    /**
     * Cycles through 0 to 11 and is added to 6691 to form the reply port, so consecutive sends
     * bind different local ports; after 11 it wraps to 0, giving port 6691.
     */
    private int seq;



    public I18NAbleFind(SmartModeNetConfigManager.NET mNetConfig, int timeout_ms, int port, String mRedirectAddress, byte[] mCloudPublicKey, int mCloudPort, MatrixReceiver<LocalDevice> receiver) {
        super(timeout_ms, port, receiver);
        this.mNetConfig = mNetConfig;
        this.mTimeout_ms = timeout_ms;
        this.mRedirectAddress = mRedirectAddress;
        this.mCloudPublicKey = mCloudPublicKey;
        this.mCloudPort = mCloudPort;
    }


    public void onReceive(DeviceMessage message) {
        // Version 4 and lower answer with code 27 in the layout parsed below; higher versions
        // answer with code 31 in the base-class layout.
        if (message.version<=4&&message.code == 27) {
            LocalDevice device = parseLinkDevice(message);
            if (isValid(device)) {
                if (receiver != null) {
                    receiver.onReceive(device);
                }
            }
        } else if (message.version>4&&message.code == 31) {
            final LocalDevice device = AbleFind.parseFindDevice(message.getContent(), message.version);
            if (!AbleFind.isValid(device)) {
                return;
            }
            // Time left in the whole search: a 10000 ms search that began 3500 ms ago leaves 6500
            // ms. Late replies can make this zero or negative.
            int timeout = mTimeout_ms - (int) (System.currentTimeMillis() - startFindTamp);
            //判定设备是否需配置云端地址及公钥信息
            boolean needSetCloudInfo = false;
            // Only version 7 and later carry the cloud status byte, so earlier versions never take
            // the cloud-info path.
            if(message.version>=7){
                needSetCloudInfo = device.cloudConfigStatus!=0;
            }
            if(needSetCloudInfo){
                // On this path the device is not passed to the receiver, and both callbacks of the
                // send are empty.
                sendCloudInfomationToDevce(device,timeout);
            }else{
                // mNetConfig must be non-null, since equals is called on it.
                if (mNetConfig.equals(SmartModeNetConfigManager.NET.LOCAL)) {
                    receiver.onReceive(device);
                } else {
                    // A code 3 message with no content; the reply to it is decoded in success
                    // below.
                    DeviceMessage msg = new DeviceMessage(3, null);
                    seq = seq > 10 ? 0 : seq + 1;
                    // Goes through the shared local device manager with a null secure key and the
                    // remaining search time as its timeout.
                    MatrixLocal.localDeviceManager().sendDeviceByUdp(device.ipAddress, msg, null, timeout, (6691 + seq), new MatrixCallback<DeviceMessage>() {
                        @Override
                        public void error(MatrixError error) {

                        }

                        @Override
                        public void success(DeviceMessage data) {
                            try {
                                // Reply layout: one skipped byte, a working-state byte read as
                                // unsigned, a cloud flag, three reserved bytes, then the rest as a
                                // string. A shorter reply raises BufferUnderflowException and the
                                // device is dropped.
                                ByteBuffer buffer = ByteBuffer.wrap(data.getContent());
                                buffer.get();
                                int workingState = (buffer.get() & 0xff);
                                int isCloudConfig = buffer.get();
                                boolean isCloudConfiged = isCloudConfig == 1;
                                //保留字段
                                byte[] reserve = LocalUtils.iterateBytes(buffer, 3);
                                String producerTestDataJson = new String(LocalUtils.iterateBytes(buffer, buffer.remaining()));
                                // Only state 6 with a flag of exactly 1 reaches the receiver; for
                                // example, state 6 with flag 0 is dropped.
                                if (workingState == PCT_STATE_CONNECT_CLOUD && receiver != null) {
                                    if (isCloudConfiged) {
                                        //根据设备元数据中的workingState 取值判定设备是否配置云端地址，选取设备
                                        receiver.onReceive(device);
                                    }
                                }
                            } catch (BufferUnderflowException ee) {

                            }
                        }
                    });
                }

            }

        }
    }

    /**
     * 给设备发送云端域名 加密公钥等信息
     */
    private void sendCloudInfomationToDevce(LocalDevice device,int timeout) {
        // Big-endian 2-byte port: 5683 (0x1633) becomes 0x16, 0x33.
        byte[] localPort = int2Bytes(mCloudPort, 2);
        byte[] localAddress = mRedirectAddress.getBytes();
        byte[] cloudKey = mCloudPublicKey;
        // Fixed layout: port at offsets 0 to 1, key from offset 2, address from offset 38. This
        // leaves 36 bytes each for key and address; longer input makes arraycopy throw, and unused
        // bytes stay zero.
        byte[] buffer = new byte[74];
        System.arraycopy(localPort, 0, buffer, 0, localPort.length);
        System.arraycopy(cloudKey, 0, buffer, 2, cloudKey.length);
        System.arraycopy(localAddress, 0, buffer, 38, localAddress.length);
        DeviceMessage msg = new DeviceMessage(32, buffer);
        seq = seq > 10 ? 0 : seq + 1;
        // Uses this class's own UDP sender with a fixed 2000 ms timeout instead of the remaining
        // search time.
        sendDeviceByUdp(device, msg, null, 2000, (6691 + seq), new MatrixCallback<DeviceMessage>() {
            @Override
            public void error(MatrixError error) {

            }

            @Override
            public void success(DeviceMessage data) {

            }
        });


    }

    private static LocalDevice parseLinkDevice(DeviceMessage message) {
        ByteBuffer buffer = ByteBuffer.wrap(message.getContent());
        // The layout is a 6-byte physical id and a 2-byte domain, then a 16-byte name for version
        // 1 or all remaining bytes otherwise. No IP address is read, so the three-argument
        // constructor is used.
        long physicalId = LocalUtils.parseLong(LocalUtils.iterateBytes(buffer, 6));
        long mainDomainId = LocalUtils.parseLong(LocalUtils.iterateBytes(buffer, 2));
        String name;
        if (message.version == 1) {
            name = new String(LocalUtils.iterateBytes(buffer, 16));
        } else {
            name = new String(LocalUtils.iterateBytes(buffer, buffer.remaining()));
        }
        return new LocalDevice(physicalId, mainDomainId, name);
    }


    //int转自定义长度byte、
    private byte[] int2Bytes(int num, int byteLength) {
        byte[] byteIndexArray = new byte[byteLength];
        for (int i = 0; i < byteLength; i++) {
            // The lowest byte goes last: for 0x1633 and length 2, i=0 puts 0x33 at index 1 and i=1
            // puts 0x16 at index 0. Bytes above the length are dropped.
            byteIndexArray[byteLength - i - 1] = (byte) (((num) >> (i * 8)) & (0xFFl));
        }
        return byteIndexArray;
    }
    /**
     * 通过 UDP 向设备发送消息并等待应答
     */
    private void sendDeviceByUdp(LocalDevice localDevice, DeviceMessage msg, String secureKey, int timeout_ms, int port, MatrixCallback<DeviceMessage> callback) {
        // Blocks the calling thread until a reply with the same msgId arrives from the target, or
        // until timeout_ms passes.
        String ipAddress = localDevice.ipAddress;
        DatagramSocket sendSocket = null;
        try {
            try {
                SecuritySession scrSession = new SecuritySession(secureKey);
                // The socket is created unbound so that address reuse can be set before it binds
                // to the chosen local port.
                sendSocket = new DatagramSocket(null);
                sendSocket.setReuseAddress(true);
                sendSocket.bind(new InetSocketAddress(port));
                // Each receive waits at most 1000 ms, so the loop can check the overall timeout
                // between waits.
                sendSocket.setSoTimeout(Math.min(1000, timeout_ms));
                byte[] packet_bytes = scrSession.encrypt(msg);
                // Devices listen on port 6689; replies come back to the bound local port.
                DatagramPacket packet = new DatagramPacket(packet_bytes, packet_bytes.length, InetAddress.getByName(ipAddress), 6689);
                sendSocket.send(packet);
                // 30 KB buffer reused for every receive, so each reply is copied out at its exact
                // length below.
                byte[] receiveBytes = new byte[30 * 1024];
                packet = new DatagramPacket(receiveBytes, receiveBytes.length);
                long sendtime = System.currentTimeMillis();
                while (true) {
                    // Time is measured from the send; once timeout_ms has passed, the callback
                    // gets error 1999 and the loop ends.
                    if (System.currentTimeMillis() - sendtime >= timeout_ms) {
                        callback.error(new MatrixError(1999, "Local response timeout"));
                        break;
                    }
                    try {
                        // A receive timeout only restarts the loop, which then checks the overall
                        // timeout.
                        sendSocket.receive(packet);
                        byte[] packetBytes = ByteBuffer.allocate(packet.getLength()).put(packet.getData(), 0, packet.getLength()).array();
                        //本地uuid消息头第三位是2
                        if (ByteBuffer.wrap(packetBytes).get(2) == 2) {
                            //设备返回的是临时secureKey
                            secureKey = MatrixLocal.localDeviceManager().getAESKey(localDevice);
                        }
                        // Once switched, secureKey stays replaced for every later packet in this
                        // loop.
                        DeviceMessage responseMsg = SecuritySession.decrypt(packetBytes, secureKey);
                        String fromIP = packet.getAddress().getHostAddress();
                        // The broadcast address accepts a reply from any sender. Only the reply to this
                        // msgId ends the loop; another one is skipped.
                        if (ipAddress.equals("255.255.255.255") || (ipAddress.equals(fromIP))) {
                            if (responseMsg.msgId == msg.msgId) {
                                callback.success(responseMsg);
                                break;
                            }
                        }
                    } catch (SocketTimeoutException | GeneralSecurityException e) {
                    } catch (MatrixError e) {
                        // A MatrixError during decoding is logged, and the loop keeps waiting.
                        e.printStackTrace();
                    }
                }
            } catch (IOException e) {
                callback.error(new MatrixError(e));
            } catch (GeneralSecurityException e) {
                callback.error(new MatrixError(e));
            } catch (Exception e) {
                e.printStackTrace();
                callback.error(new MatrixError(e));
            }
        } finally {
            // The socket is closed on every path, after the success or error callback has run.
            if (sendSocket != null) sendSocket.close();
        }
    }
}
