package galbetia.matrix;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A message on the LAN between the phone and a device: a MatrixMessage with the packet header
 * around it. A packet is an 8-byte header, then the content:
 * <pre>
 * byte 0     version (the sender's protocol version)
 * byte 1     reserved, 0
 * byte 2     security: 0 plain, 2 content encrypted with the device's AES key
 * byte 3     code (3 status, 27 link reply, 30 find, 31 find reply, 32 cloud information, ...)
 * byte 4-5   msgId, big-endian; a reply carries the msgId of its request
 * byte 6-7   length of the content that follows, big-endian
 * </pre>
 */
public class DeviceMessage extends MatrixMessage {
    private static final int HEADER_LENGTH = 8;
    public static final byte SECURITY_PLAIN = 0;
    public static final byte SECURITY_AES = 2;
    /** The protocol version written in the messages the phone makes. */
    private static final byte VERSION = 1;
    /**
     * Shared by every message the phone makes, so concurrent sends still get distinct ids.
     */
    private static final AtomicInteger lastMsgId = new AtomicInteger();

    public final byte version;
    public final int msgId;
    public final byte security;

    /**
     * A new plain message from the phone, with the next msgId. The content may be null (none).
     */
    public DeviceMessage(int code, byte[] content) {
        // The mask keeps the id within the 2-byte field: 65535 is followed by 0. This also holds
        // after the int counter overflows, since the low 16 bits still count on.
        this(VERSION, lastMsgId.incrementAndGet() & 0xffff, SECURITY_PLAIN, code, content);
    }

    public DeviceMessage(byte version, int msgId, byte security, int code, byte[] content) {
        super(code, content);
        this.version = version;
        this.msgId = msgId;
        this.security = security;
    }

    /**
     * The packet: header and content as they are (SecuritySession encrypts).
     */
    public byte[] toBytes() {
        // A null content is written as no content, with length 0.
        byte[] content = getContent() == null ? new byte[0] : getContent();
        // ByteBuffer is big-endian by default, as the header needs. putShort keeps only the low 16
        // bits, so content must not exceed 65535 bytes.
        return ByteBuffer.allocate(HEADER_LENGTH + content.length)
                .put(version).put((byte) 0).put(security).put((byte) code)
                .putShort((short) msgId).putShort((short) content.length)
                .put(content).array();
    }

    /**
     * Reads a packet; the content stays as it came (encrypted when security is 2).
     *
     * @throws MatrixError when the packet is shorter than a header, its length field does not
     *                     match the bytes that follow, or its security byte is unknown
     */
    public static DeviceMessage fromBytes(byte[] bytes) throws MatrixError {
        if (bytes == null || bytes.length < HEADER_LENGTH)
            throw new MatrixError(1999, "Device packet too short");
        ByteBuffer buffer = ByteBuffer.wrap(bytes);
        // Read unsigned, so lengths from 32768 to 65535 do not turn negative.
        int length = buffer.getShort(6) & 0xffff;
        // The length must match exactly. A 13-byte packet needs length 5, so trailing or missing
        // bytes are rejected.
        if (length != bytes.length - HEADER_LENGTH)
            throw new MatrixError(1999, "Device packet length " + length + " but "
                    + (bytes.length - HEADER_LENGTH) + " bytes of content");
        byte security = bytes[2];
        if (security != SECURITY_PLAIN && security != SECURITY_AES)
            throw new MatrixError(1999, "Device packet with unknown security " + security);
        byte[] content = new byte[length];
        System.arraycopy(bytes, HEADER_LENGTH, content, 0, length);
        // Code is read unsigned as 0 to 255, and msgId as 0 to 65535.
        return new DeviceMessage(bytes[0], buffer.getShort(4) & 0xffff, security, bytes[3] & 0xff, content);
    }
}
