/*
 * STAND-IN for a LAN device of the IoT cloud (test code): a plain UDP program on 127.0.0.1 that
 * answers the phone's LAN packets the way the SDK's parsers read them. It is not a real device.
 *
 * Run:   mvn -q -B test-compile exec:java -Dexec.classpathScope=test \
 *          -Dexec.mainClass=standin.device.DeviceStandIn \
 *          -Dexec.args="0000A1B2C3D4 7 7 0123456789abcdef"
 * Tests: try (DeviceStandIn device = new DeviceStandIn("0000A1B2C3D4", 7, 7, key).start()) { ... }
 */
package standin.device;

import java.io.Closeable;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * One device on 127.0.0.1:6689. Packets: an 8-byte header (version, 0, security 0 or 2, code,
 * msgId u16, content length u16), then the content; security 2 means AES/CBC/PKCS5Padding with
 * the 16-character key as key and IV. It answers, from what it received:
 * <ul>
 * <li>30 find: a plain 31 to the sender's port 8689, in the layout of its version (1: ip, 16-byte
 * name, id, domain; 2-4: ip, id, domain, name; 5-6: ... type, state, 0, name; 7+: ... type,
 * state, cloud-config status (1 = needs the cloud information), 0, name); versions 1-4 also
 * send a plain 27 to port 8689 (id, domain, name: 16 bytes for version 1);</li>
 * <li>3 status: 0, working state (6 = connected to the cloud, 2 = not), cloud configured (1/0),
 * 3 reserved bytes, JSON;</li>
 * <li>32 cloud information (port u16, key in 36 bytes, address in 36 bytes): stores it and
 * answers the port and address it stored;</li>
 * <li>any other code, only encrypted with its key: the same code with the content reversed.</li>
 * </ul>
 * Answers to 3, 32 and control messages go to the sender's port, with the request's msgId and
 * security.
 */
public class DeviceStandIn implements Closeable {
    private static final int DEVICE_PORT = 6689;
    private static final int LISTEN_PORT = 8689;
    private static final int STATE_CONNECTED_CLOUD = 6;
    private static final int STATE_NO_CLOUD = 2;

    public final String physicalId;
    public final String name;
    private final int domainId;
    private final int version;
    private final byte[] aesKey;
    private final AtomicInteger findReplies = new AtomicInteger();
    private volatile String cloudAddress;
    private volatile int cloudPort;
    private DatagramSocket socket;
    private Thread thread;
    private boolean log;

    /**
     * @param physicalId its 6-byte id as 12 hex digits (the cloud's physicalDeviceId)
     * @param aesKey     16 ASCII characters (the cloud's Device.aesKey)
     */
    public DeviceStandIn(String physicalId, int domainId, int version, String aesKey) {
        if (!physicalId.matches("[0-9A-Fa-f]{12}") || aesKey.length() != 16)
            throw new IllegalArgumentException("id: 12 hex digits, key: 16 characters");
        this.physicalId = physicalId.toUpperCase();
        this.name = "robot-" + this.physicalId.substring(6);
        this.domainId = domainId;
        this.version = version;
        this.aesKey = aesKey.getBytes(StandardCharsets.US_ASCII);
    }

    /** Starts with the cloud information already set (as if configured before). */
    public DeviceStandIn withCloud(String address, int port) {
        cloudAddress = address;
        cloudPort = port;
        return this;
    }

    public DeviceStandIn start() throws IOException {
        socket = new DatagramSocket(new InetSocketAddress(InetAddress.getByAddress(new byte[]{127, 0, 0, 1}), DEVICE_PORT));
        thread = new Thread(this::serve, "device-standin-" + physicalId);
        thread.setDaemon(true);
        thread.start();
        return this;
    }

    /** How many find replies (31) it has sent. */
    public int findReplies() {
        return findReplies.get();
    }

    /** The cloud address from the last cloud information (32), or the preset one, or null. */
    public String cloudAddress() {
        return cloudAddress;
    }

    public int cloudPort() {
        return cloudPort;
    }

    @Override
    public void close() {
        socket.close();
        try {
            thread.join(2000); // the port is free once the serving thread has left it
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void serve() {
        byte[] buffer = new byte[2048];
        while (!socket.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(packet);
            } catch (IOException e) {
                return;
            }
            try {
                handle(Arrays.copyOf(buffer, packet.getLength()), packet.getAddress(), packet.getPort());
            } catch (IOException | GeneralSecurityException | RuntimeException e) {
                log("dropped a packet: " + e);
            }
        }
    }

    private void handle(byte[] packet, InetAddress from, int fromPort) throws IOException, GeneralSecurityException {
        ByteBuffer in = ByteBuffer.wrap(packet);
        if (packet.length < 8 || (in.getShort(6) & 0xffff) != packet.length - 8)
            throw new IllegalArgumentException("bad header");
        boolean secure = packet[2] == 2;
        int code = packet[3] & 0xff;
        short msgId = in.getShort(4);
        byte[] content = Arrays.copyOfRange(packet, 8, packet.length);
        if (secure)
            content = aes(Cipher.DECRYPT_MODE, content);
        log("got code " + code + " (" + content.length + " bytes" + (secure ? ", encrypted" : "") + ") from " + from.getHostAddress() + ":" + fromPort);
        byte[] reply;
        switch (code) {
            case 30:
                log("find for domain " + (ByteBuffer.wrap(content).getLong() >> 16));
                findReplies.incrementAndGet();
                send(31, msgId, false, findReply(), from, LISTEN_PORT);
                if (version <= 4)
                    send(27, msgId, false, linkReply(), from, LISTEN_PORT);
                return;
            case 3:
                reply = status();
                break;
            case 32:
                cloudPort = ByteBuffer.wrap(content).getShort() & 0xffff;
                byte[] key = trim(Arrays.copyOfRange(content, 2, 38));
                cloudAddress = new String(trim(Arrays.copyOfRange(content, 38, 74)), StandardCharsets.US_ASCII);
                log("cloud " + cloudAddress + ":" + cloudPort + ", key of " + key.length + " bytes");
                byte[] address = cloudAddress.getBytes(StandardCharsets.US_ASCII);
                reply = ByteBuffer.allocate(2 + address.length).putShort((short) cloudPort).put(address).array();
                break;
            default:
                if (!secure)
                    throw new GeneralSecurityException("control message " + code + " not encrypted");
                reply = new byte[content.length];
                for (int i = 0; i < content.length; i++)
                    reply[i] = content[content.length - 1 - i];
        }
        send(code, msgId, secure, reply, from, fromPort);
    }

    private byte[] findReply() {
        byte[] id = ByteBuffer.allocate(8).putLong(Long.parseLong(physicalId, 16)).array();
        byte[] nameBytes = name.getBytes(StandardCharsets.US_ASCII);
        ByteBuffer out = ByteBuffer.allocate(64).put(socket.getLocalAddress().getAddress());
        if (version == 1)
            out.put(Arrays.copyOf(nameBytes, 16));
        out.put(id, 2, 6).putShort((short) domainId);
        if (version > 4) {
            out.put((byte) 1).put((byte) state());
            if (version >= 7)
                out.put((byte) (cloudAddress == null ? 1 : 0));
            out.put((byte) 0);
        }
        if (version != 1)
            out.put(nameBytes);
        return Arrays.copyOf(out.array(), out.position());
    }

    /** Code 27 (versions 1-4): id, domain, then the name (16 bytes for version 1); no address. */
    private byte[] linkReply() {
        byte[] id = ByteBuffer.allocate(8).putLong(Long.parseLong(physicalId, 16)).array();
        byte[] nameBytes = name.getBytes(StandardCharsets.US_ASCII);
        return ByteBuffer.allocate(8 + (version == 1 ? 16 : nameBytes.length)).put(id, 2, 6)
                .putShort((short) domainId).put(version == 1 ? Arrays.copyOf(nameBytes, 16) : nameBytes).array();
    }

    private byte[] status() {
        String json = "{\"physicalDeviceId\":\"" + physicalId + "\",\"version\":" + version
                + ",\"cloud\":" + (cloudAddress == null ? "null" : "\"" + cloudAddress + ":" + cloudPort + "\"") + "}";
        byte[] text = json.getBytes(StandardCharsets.UTF_8);
        return ByteBuffer.allocate(6 + text.length).put((byte) 0).put((byte) state())
                .put((byte) (cloudAddress == null ? 0 : 1)).put(new byte[3]).put(text).array();
    }

    private int state() {
        return cloudAddress == null ? STATE_NO_CLOUD : STATE_CONNECTED_CLOUD;
    }

    private void send(int code, short msgId, boolean secure, byte[] content, InetAddress to, int port)
            throws IOException, GeneralSecurityException {
        if (secure)
            content = aes(Cipher.ENCRYPT_MODE, content);
        byte[] packet = ByteBuffer.allocate(8 + content.length).put((byte) version).put((byte) 0)
                .put((byte) (secure ? 2 : 0)).put((byte) code).putShort(msgId).putShort((short) content.length)
                .put(content).array();
        socket.send(new DatagramPacket(packet, packet.length, to, port));
        log("sent code " + code + " to " + to.getHostAddress() + ":" + port);
    }

    private byte[] aes(int mode, byte[] content) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(aesKey, "AES"), new IvParameterSpec(aesKey));
        return cipher.doFinal(content);
    }

    private static byte[] trim(byte[] bytes) {
        int length = bytes.length;
        while (length > 0 && bytes[length - 1] == 0)
            length--;
        return Arrays.copyOf(bytes, length);
    }

    private void log(String line) {
        if (log)
            System.out.println("[device " + physicalId + "] " + line);
    }

    /**
     * Arguments: physicalId (12 hex digits), domainId, version, aesKey (16 characters), and
     * optionally the preset cloud information as address:port. Runs until stopped (Ctrl-C).
     */
    public static void main(String[] args) throws Exception {
        if (args.length < 4) {
            System.err.println("usage: DeviceStandIn physicalId domainId version aesKey [cloudAddress:port]");
            System.exit(2);
        }
        DeviceStandIn device = new DeviceStandIn(args[0], Integer.parseInt(args[1]), Integer.parseInt(args[2]), args[3]);
        if (args.length > 4) {
            int colon = args[4].lastIndexOf(':');
            device.withCloud(args[4].substring(0, colon), Integer.parseInt(args[4].substring(colon + 1)));
        }
        device.log = true;
        device.start();
        System.out.println("Device stand-in " + device.physicalId + " (version " + device.version + ", domain "
                + device.domainId + ") on 127.0.0.1:" + DEVICE_PORT + "; Ctrl-C stops it");
        device.thread.join();
    }
}
