package galbetia.matrix;

/**
 * A message for a device: its message code and raw content.
 */
public class MatrixMessage {
    /**
     * 0 for a reply that carries content only.
     */
    public final int code;
    /**
     * May be null. It is held as given.
     */
    private final byte[] content;

    public MatrixMessage(int code, byte[] content) {
        this.code = code;
        this.content = content;
    }

    /**
     * A reply that carries content only, such as the cloud's answer from a device.
     */
    public MatrixMessage(byte[] content) {
        this(0, content);
    }

    public byte[] getContent() {
        return content;
    }
}
