package galbetia.matrix.local;

import java.nio.ByteBuffer;

/**
 * Byte helpers for the LAN packets.
 */
class LocalUtils {
    /**
     * The next length bytes of the buffer.
     *
     * @throws java.nio.BufferUnderflowException when fewer remain
     */
    static byte[] iterateBytes(ByteBuffer buffer, int length) {
        // A length of 0 gives an empty array. A negative length throws NegativeArraySizeException.
        byte[] bytes = new byte[length];
        buffer.get(bytes);
        return bytes;
    }

    /**
     * The bytes as an unsigned big-endian number (at most 8 bytes).
     */
    static long parseLong(byte[] bytes) {
        long value = 0;
        for (byte b : bytes)
            value = (value << 8) | (b & 0xff);
        return value;
    }
}
