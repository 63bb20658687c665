package galbetia.matrix.local;

import galbetia.matrix.DeviceMessage;
import galbetia.matrix.MatrixError;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts packets for a device with its AES key, as the cloud hands it out (Device.aesKey):
 * 16 ASCII characters, whose bytes are both the AES-128 key and the CBC IV
 * (AES/CBC/PKCS5Padding). Only the content is encrypted; the header stays readable, with
 * security byte 2 and the length of the encrypted content. A null key means plain packets.
 */
public class SecuritySession {
    private final String key;

    public SecuritySession(String key) {
        this.key = key;
    }

    /**
     * The message's packet, its content encrypted when this session has a key.
     */
    public byte[] encrypt(DeviceMessage message) throws GeneralSecurityException {
        // No key means the packet goes out as it is, with the message's own security byte.
        if (key == null)
            return message.toBytes();
        // A null content is encrypted as empty. PKCS5 padding still yields one 16-byte block.
        byte[] content = message.getContent() == null ? new byte[0] : message.getContent();
        // msgId and code are kept so the answer can be matched. The length becomes the encrypted
        // size: n bytes give (n / 16 + 1) * 16, so 5 gives 16 and 16 gives 32.
        return new DeviceMessage(message.version, message.msgId, DeviceMessage.SECURITY_AES, message.code,
                cipher(Cipher.ENCRYPT_MODE, key, content)).toBytes();
    }

    /**
     * Reads a packet; a plain one as it is, an encrypted one with the key.
     *
     * @throws GeneralSecurityException when an encrypted packet comes with no key or the wrong one
     * @throws MatrixError              when the packet cannot be read
     */
    public static DeviceMessage decrypt(byte[] bytes, String key) throws GeneralSecurityException, MatrixError {
        DeviceMessage message = DeviceMessage.fromBytes(bytes);
        // A plain packet is returned as it is, even when a key is given.
        if (message.security != DeviceMessage.SECURITY_AES)
            return message;
        if (key == null)
            throw new InvalidKeyException("No AES key for an encrypted packet");
        return new DeviceMessage(message.version, message.msgId, DeviceMessage.SECURITY_PLAIN, message.code,
                cipher(Cipher.DECRYPT_MODE, key, message.getContent()));
    }

    private static byte[] cipher(int mode, String key, byte[] content) throws GeneralSecurityException {
        // US-ASCII turns each character it cannot map into '?', so the check counts characters.
        byte[] keyBytes = key.getBytes(Charset.forName("US-ASCII"));
        if (keyBytes.length != 16)
            throw new InvalidKeyException("The AES key must be 16 ASCII characters");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // The key bytes also serve as the IV.
        cipher.init(mode, new SecretKeySpec(keyBytes, "AES"), new IvParameterSpec(keyBytes));
        // Encrypted content that is not a multiple of 16 bytes, or whose padding does not check
        // out, throws a GeneralSecurityException.
        return cipher.doFinal(content);
    }
}
