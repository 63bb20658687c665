package galbetia.matrix.model;

/**
 * Firmware upgrade request; otaType is 1 for MCU or 2 for WIFI, the same as VersionQuery.TYPE_MCU
 * and TYPE_WIFI.
 */
public class UpgradeRequest {//升级-请求参数实体类
    public final String subDomain;//命名空间
    public final long deviceId;//设备ID
    public final String targetVersion;//目的版本号
    public final int otaType;

    /**
     * 配置设备升级参数
     * @param subDomain 命名空间
     * @param deviceId 设备ID
     * @param targetVersion 目标版本号
     * @param otaType 设备升级模块，1=MCU,2=WIFI
     */
    public UpgradeRequest(String subDomain, long deviceId, String targetVersion, int otaType) {
        this.subDomain = subDomain;
        this.deviceId = deviceId;
        this.targetVersion = targetVersion;
        this.otaType = otaType;
    }
}
