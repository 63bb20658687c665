package galbetia.matrix.service;

/**
 * Configuration of the mainland cloud. targetId picks the environment as Matrix.configGlobal
 * does: 0 test, 1 product, any other value dev. The protocol version is accepted but not used by
 * the SDK.
 */
public class MatrixConfiguration extends Configuration {
    /**
     * Holds 0, 1 or any other value unchanged; hostPrefix maps it to the host only when an address
     * is built.
     */
    private final int targetId;

    public MatrixConfiguration(String domainName, long domainId, int targetId, int protocolVersion) {
        super(domainName, domainId);
        this.targetId = targetId;
    }

    /**
     * 0 gives "test.", 1 gives "" and any other value (2, -1, 5) gives "dev.".
     */
    private String hostPrefix() {
        return targetId == 0 ? "test." : (targetId == 1 ? "" : "dev.");
    }

    @Override
    protected String defaultRouterAddress() {
        return "https://" + hostPrefix() + "router.cloud.example";
    }

    @Override
    protected String defaultGatewayAddress() {
        return "wss://" + hostPrefix() + "gateway.cloud.example/gateway";
    }
}
