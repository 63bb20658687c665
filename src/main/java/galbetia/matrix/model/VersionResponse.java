package galbetia.matrix.model;

/**
 * Result of a firmware version query: current and target versions, a status code, the firmware
 * files and an upgrade flag.
 */
public class VersionResponse {//升级-返回结果实体类
    public static final int STATUS_TO_DOWNLOAD=0;
    public static final int STATUS_DOWNLOADED=1;
    public static final int STATUS_UPGRADED=2;

    public String currentVersion;//当前版本号
    public String targetVersion;//目的版本号
    public int status;//状态标识，分别为0-待下载，1-待升级，2-已升级
    public FileInfo[] files;//文件信息数组
    private int update;

    /**
     * True only when update is exactly 1. Zero, the default, and any other value mean no upgrade.
     */
    public boolean hasUpgrade() {
        return update == 1;
    }

    public static class FileInfo {
        public String name;//固件名字
        public String downloadUrl;//固件下载地址
        public int checksum;//固件校验码
        public int type;//固件类型
    }
}
