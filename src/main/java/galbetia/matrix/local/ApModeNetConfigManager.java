package galbetia.matrix.local;

/**
 * Network configuration of a device through its own access point. It keeps the cloud's public
 * key (the region's, from the warehouse) for the devices it configures.
 */
public class ApModeNetConfigManager {
    /**
     * Volatile, so a key set on one thread is seen by the thread that configures.
     */
    private volatile String cloudPublicKey;

    public void setCloudPublicKey(String publicKey) {
        cloudPublicKey = publicKey;
    }
}
