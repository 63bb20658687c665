package galbetia.matrix.app;

/**
 * Blob 数据
 */
public class UploadBlob {
    /**
     * Bucket 的访问类型
     */
    public enum AccessType {
        /**
         * Both constants are only consulted by callers; this class just stores the choice.
         */
        PUBLIC, // 公开访问，上传凭证里面不包含公钥，客户端允许所有人访问
        PRIVATE, // 私有访问，需要使用客户端公钥签名，生成上传凭证，定期刷新后上传
    }

    public final String bucket; // Bucket 的名字
    public final String name; // 上传对象的名字
    public final AccessType accessType; // Bucket 的权限类型

    /**
     * Bucket 数据构造（默认采用私有访问类型）
     *
     * @param bucket Bucket 的名字
     * @param name   上传对象的名字
     */
    public UploadBlob(String bucket, String name) {
        // With no access type given, the blob is private.
        this(bucket, name, AccessType.PRIVATE);
    }

    /**
     * 自定义 Bucket 数据构造
     *
     * @param bucket     Bucket 的名字
     * @param name       上传对象的名字
     * @param accessType Bucket 的权限类型
     */
    public UploadBlob(String bucket, String name, AccessType accessType) {
        this.bucket = bucket;
        this.name = name;
        this.accessType = accessType;
    }
}
