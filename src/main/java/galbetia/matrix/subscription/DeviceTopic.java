/*
 * Builds status, property or warning topics keyed by the device id turned into a string. Unlike
 * customTopic, these factories require a subdomain and use the reserved types.
 */
package galbetia.matrix.subscription;

public class DeviceTopic extends Topic {
    private DeviceTopic(String subDomain, String type, String deviceId) {
        super(subDomain, type, deviceId);
    }

    private static DeviceTopic deviceTopic(String subDomain, String type, long deviceId) {
        if (subDomain == null)
            throw new IllegalArgumentException("DeviceTopic requires subDomain");
        // Example: deviceId 42 gives the key as the JSON string "42".
        return new DeviceTopic(subDomain, type, String.valueOf(deviceId));
    }

    public static DeviceTopic status(String subDomain, long deviceId) {
        return deviceTopic(subDomain, Topic.STATUS, deviceId);
    }

    public static DeviceTopic property(String subDomain, long deviceId) {
        return deviceTopic(subDomain, Topic.PROPERTY, deviceId);
    }

    public static DeviceTopic warning(String subDomain, long deviceId) {
        return deviceTopic(subDomain, Topic.WARNING, deviceId);
    }
}
