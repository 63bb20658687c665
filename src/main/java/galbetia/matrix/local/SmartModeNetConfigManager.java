package galbetia.matrix.local;

/**
 * SKELETON: the LAN work fills it in.
 */
public class SmartModeNetConfigManager {
    public enum NET {
        LOCAL, CLOUD
    }

    public void setCloudPublicKey(String publicKey) {
    }
}
