package galbetia.matrix.local;

/**
 * A device found on the LAN.
 * <p>
 * Its physical id is the 6 bytes the device sends, read big-endian. The cloud names the same
 * device by the string of those 6 bytes as 12 hex digits (Device.physicalDeviceId, e.g.
 * "0000A1B2C3D4"; LocalDeviceManager matches it in any case).
 */
public class LocalDevice {
    /** IPv4 address the device gave, or null when the reply carried none (link reply). */
    public final String ipAddress;
    /**
     * The 6 bytes read unsigned, so 0 to 2^48 - 1 and never negative.
     */
    public final long physicalId;
    public final long mainDomainId;
    public final String name;
    public final byte deviceType;
    public final byte deviceStatus;
    /** Non-zero when the device (version 7 and up) asks for the cloud information. */
    public final byte cloudConfigStatus;

    LocalDevice(String ipAddress, long physicalId, long mainDomainId, String name, byte deviceType,
                byte deviceStatus, byte cloudConfigStatus) {
        this.ipAddress = ipAddress;
        this.physicalId = physicalId;
        this.mainDomainId = mainDomainId;
        this.name = name;
        this.deviceType = deviceType;
        this.deviceStatus = deviceStatus;
        this.cloudConfigStatus = cloudConfigStatus;
    }

    LocalDevice(long physicalId, long mainDomainId, String name) {
        // The form for a link reply: no address, type 0, status -1, and cloudConfigStatus 0, so no
        // cloud information is asked for.
        this(null, physicalId, mainDomainId, name, (byte) 0, (byte) -1, (byte) 0);
    }
}
