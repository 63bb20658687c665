/*
 * Holds the header names, header value and content types shared by the HTTP transports: the custom
 * headers all built on the X-Zc- prefix, the standard length and type headers, and the three
 * content types used to label requests and check responses.
 */
package galbetia.matrix.service;

public class MatrixHeader {
    private static final String PREFIX = "X-Zc-";

    public static final String KEY_SEQ_ID = PREFIX + "Seq-Id";
    public static final String KEY_TIMEOUT = PREFIX + "Timeout";
    public static final String KEY_MSG_NAME = PREFIX + "Msg-Name";
    public static final String KEY_NONCE = PREFIX + "Nonce";
    public static final String KEY_TIMESTAMP = PREFIX + "Timestamp";
    public static final String KEY_USER_ID = PREFIX + "User-Id";
    public static final String KEY_USER_SIGNATURE = PREFIX + "User-Signature";
    public static final String KEY_PHYSICAL_DEVICE_ID = PREFIX + "Dev-Id";
    public static final String KEY_DEVICE_SIGNATURE = PREFIX + "Dev-Signature";
    public static final String KEY_API_VERSION = PREFIX + "Version";
    public static final String KEY_ACCESS_MODE = PREFIX + "Access-Mode";
    public static final String KEY_MAJOR_DOMAIN = PREFIX + "Major-Domain";
    public static final String KEY_SUB_DOMAIN = PREFIX + "Sub-Domain";

    /**
     * This is a header value, not a name. HttpHelper compares the Msg-Name header with it, and any
     * other value makes the body parse as an error.
     */
    public static final String MSG_ACK = PREFIX + "Ack";

    public static final String HEADER_CONTENT_LENGTH = "Content-Length";
    public static final String HEADER_CONTENT_TYPE = "Content-Type";

    public static final String TYPE_ZC_OBJECT = "application/x-zc-object";
    public static final String TYPE_JSON = "text/json";
    public static final String TYPE_STREAM = "application/octet-stream";
}
