package galbetia.matrix.service;

/**
 * One API of a cloud service: its name, the user token it must be signed with (null for none)
 * and its version, sent in the X-Zc-Version header.
 */
public class ServiceApi {
    public enum AccessType {
        USER_ACCESS_TOKEN,
        USER_REFRESH_TOKEN
    }

    public final String name;
    /**
     * Null means the request is sent without user headers or a signature.
     */
    public final AccessType accessType;
    public final long version;

    /**
     * An API of version 1 that needs the user's access token.
     */
    public ServiceApi(String name) {
        this(name, AccessType.USER_ACCESS_TOKEN);
    }

    public ServiceApi(String name, AccessType accessType) {
        // Defaults to version 1, which is sent as "1" in the header.
        this(name, accessType, 1L);
    }

    public ServiceApi(String name, AccessType accessType, long version) {
        this.name = name;
        this.accessType = accessType;
        this.version = version;
    }
}
