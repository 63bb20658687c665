/*
 * Plain data holder for one device's fields, with two constants for the status values that mean
 * local or cloud online.
 */
package galbetia.matrix.model;

import java.util.Map;

public class Device {

    public static final int LOCAL_ONLINE = 2;
    public static final int CLOUD_ONLINE = 1;

    public String name;
    public long deviceId;
    public int status;
    public long subDomainId;
    public String subDomainName;
    public long owner;
    public String aesKey;
    public String bindTime;
    public String physicalDeviceId;
    public Map<String, Object> attributes;
}
