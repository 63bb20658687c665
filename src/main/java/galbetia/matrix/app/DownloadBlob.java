package galbetia.matrix.app;

/**
 * A remote object's location in the blob service.
 *
 */
public class DownloadBlob {

    /**
     * The blob's bucket name in the blob service.
     */
    public final String bucket;

    /**
     * The blob's object name in the blob service.
     */
    public final String name;

    /**
     * The expiration time for blob, set to 0 indicates never expire.
     */
    public final long expireTime;

    /**
     * Constructor with the blob's location.
     *
     * @param bucket The blob's bucket name.
     * @param name   The blob's object name.
     */
    public DownloadBlob(String bucket, String name) {
        // The two-argument form is the never-expiring case.
        this(bucket, name, 0);
    }

    /**
     * Constructor with the blob's location, and expiration time.
     *
     * @param bucket     The blob's bucket name.
     * @param name       The blob's object name.
     * @param expireTime The expiration time for blob.
     */
    public DownloadBlob(String bucket, String name, long expireTime) {
        // The fields are final and set only here, so a DownloadBlob keeps its bucket, name and
        // expiry for its whole life.
        this.bucket = bucket;
        this.name = name;
        this.expireTime = expireTime;
    }
}
