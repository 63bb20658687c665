package galbetia.matrix.model;

/**
 * Version query; otaType is TYPE_MCU or TYPE_WIFI, and channel and batch default to "all".
 */
public class VersionQuery {//设备升级-版本号查询参数实体类
    private static final String CHANNEL_ALL = "all";//渠道，默认all
    private static final String BATCH_ALL = "all";//批次，默认all
    public static final int TYPE_MCU = 1;//固件类型：mcu
    public static final int TYPE_WIFI = 2;//固件类型:wifi
    public final String subDomain;//命名空间
    public final int otaType;//固件类型
    /**
     * Left at 0 unless setDeviceId is called; the setters return this so calls can be chained.
     */
    public long deviceId;
    public String physicalDeviceId;//物理id
    public String version;//当前版本号，可选
    public String channel=CHANNEL_ALL;//渠道
    public String batch=BATCH_ALL;//批次

    /**
     * @param subDomain 命名空间
     * @param otaType 设备升级固件模块，1=MCU,2=WIFI
     */
    public VersionQuery(String subDomain, int otaType) {
        this.subDomain = subDomain;
        this.otaType = otaType;
    }

    /**
     * 物理ID
     * @param physicalDeviceId 物理ID
     */
    public VersionQuery setPhysicalDeviceId(String physicalDeviceId){
        this.physicalDeviceId=physicalDeviceId;
        return this;
    }

    /**
     * 设备ID
     * @param deviceId 设备ID
     */
    public VersionQuery setDeviceId(long deviceId){
        this.deviceId=deviceId;
        return this;
    }

    /**
     * 当前版本号
     * @param version 当前版本号，可选
     */
    public VersionQuery setVersion(String version){
        this.version=version;
        return this;
    }

    /**
     * @param channel 渠道(默认all)
     */
    public VersionQuery setChannel(String channel){
        this.channel=channel;
        return this;
    }

    /**
     * @param batch 批次(默认all)
     */
    public VersionQuery setBatch(String batch){
        this.batch=batch;
        return this;
    }
}
