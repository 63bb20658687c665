package galbetia.matrix.local;

/**
 * Network configuration of a device by smart config. It keeps the cloud's public key (the
 * region's, from the warehouse) for the devices it configures.
 */
public class SmartModeNetConfigManager {
    /**
     * Where a found device should be used: LOCAL reports it at once, CLOUD only once its status
     * says it is connected to the cloud (I18NAbleFind).
     */
    public enum NET {
        LOCAL, CLOUD
    }

    /**
     * Volatile, so a key set on one thread is seen by others.
     */
    private volatile String cloudPublicKey;

    public void setCloudPublicKey(String publicKey) {
        cloudPublicKey = publicKey;
    }
}
