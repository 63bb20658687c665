package galbetia.matrix.service;

/**
 * Configuration of the international cloud. Its region's cloud public key is kept in the
 * preferences under publicKeyPrefKey: Matrix.initI18N reads it there and WareHouseManager writes
 * it after a login. The language, country and time zone are accepted but not used by the SDK.
 */
public class I18NMatrixConfiguration extends Configuration {
    private final String publicKeyPrefKey;

    /**
     * Only the domain and publicKeyPrefKey are kept. The language, country and time zone are
     * dropped.
     */
    public I18NMatrixConfiguration(String domainName, long domainId, String language, String country,
                                   String timezone, String publicKeyPrefKey) {
        super(domainName, domainId);
        this.publicKeyPrefKey = publicKeyPrefKey;
    }

    @Override
    public String getRegionDes() {
        // Whatever key was passed in, so this configuration names a region unless that key was
        // null.
        return publicKeyPrefKey;
    }

    @Override
    protected String defaultRouterAddress() {
        // Used unless galbetia.router is set.
        return "https://i18n.router.cloud.example";
    }

    @Override
    protected String defaultGatewayAddress() {
        // Used unless galbetia.gateway is set.
        return "wss://i18n.gateway.cloud.example/gateway";
    }
}
