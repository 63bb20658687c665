package galbetia.matrix.local;

/**
 * SKELETON: the LAN work fills it in.
 */
public class ApModeNetConfigManager {
    public void setCloudPublicKey(String publicKey) {
    }
}
