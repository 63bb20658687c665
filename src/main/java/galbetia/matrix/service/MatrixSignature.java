package galbetia.matrix.service;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Proves that a request comes from the holder of a token without sending the token: the
 * lowercase hex HMAC-SHA1, keyed with the token, of timeout, timestamp and nonce joined as text.
 */
public class MatrixSignature {
    /**
     * 62 characters. 16 draws give a 16-character nonce.
     */
    private static final String NONCE_CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    public final long timestamp_s;
    /**
     * Seconds the signature stays valid, counted from timestamp_s.
     */
    public final long timeout_s = 300;
    public final String nonce;
    public final String signature;

    public MatrixSignature(String token) {
        timestamp_s = System.currentTimeMillis() / 1000;
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < 16; i++)
            builder.append(NONCE_CHARS.charAt(RANDOM.nextInt(NONCE_CHARS.length())));
        nonce = builder.toString();
        // Example: timestamp 1000 and nonce "aB3" would give the message "3001000aB3". The order
        // timeout, timestamp, nonce has to match what the cloud rebuilds.
        signature = sign(token, "" + timeout_s + timestamp_s + nonce);
    }

    private static String sign(String token, String message) {
        Charset utf8 = Charset.forName("UTF-8");
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(token.getBytes(utf8), "HmacSHA1"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(message.getBytes(utf8)))
                hex.append(String.format("%02x", b & 0xff));
            return hex.toString();
        } catch (GeneralSecurityException e) {
            // HmacSHA1 is present on every platform this SDK runs on.
            throw new IllegalStateException(e);
        }
    }
}
