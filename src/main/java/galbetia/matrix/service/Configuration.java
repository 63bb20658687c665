package galbetia.matrix.service;

/**
 * What the SDK needs to know about its cloud: the major domain it works in and the addresses of
 * the cloud's HTTP router and WebSocket gateway. The addresses are settings (the Java system
 * properties galbetia.router and galbetia.gateway) whose defaults are the product's own.
 */
public abstract class Configuration {
    /**
     * Setting these system properties points the SDK at another cloud. They are read on each call.
     */
    public static final String KEY_ROUTER = "galbetia.router";
    public static final String KEY_GATEWAY = "galbetia.gateway";

    private final String domainName;
    private final long domainId;

    protected Configuration(String domainName, long domainId) {
        this.domainName = domainName;
        this.domainId = domainId;
    }

    public String getDomainName() {
        return domainName;
    }

    public long getDomainId() {
        return domainId;
    }

    /**
     * The preference key under which the cloud public key of this configuration's region is kept,
     * or null when the configuration names no region.
     */
    public String getRegionDes() {
        // By default there is no region, so no cloud public key is looked up.
        return null;
    }

    /**
     * Base URL of the HTTP services, e.g. "https://router.cloud.example".
     */
    public String getRouterAddress() {
        // Read each time it is called, so a property set later applies to the next call.
        return System.getProperty(KEY_ROUTER, defaultRouterAddress());
    }

    public String getGatewayAddress() {
        return System.getProperty(KEY_GATEWAY, defaultGatewayAddress());
    }

    /**
     * Used only when the system property is not set.
     */
    protected abstract String defaultRouterAddress();

    protected abstract String defaultGatewayAddress();
}
