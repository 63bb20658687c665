/*
 * Holds text fields reported for a device and turns its activeTime and lastOnlineTime strings into
 * epoch milliseconds. Both strings are read as "yyyy-MM-dd HH:mm:ss" in the JVM's default time
 * zone.
 */
package galbetia.matrix.model;

import java.text.ParseException;
import java.text.SimpleDateFormat;

public class DeviceInfo {
    private static final SimpleDateFormat DATE_FORMAT =
            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public String city;
    public String province;
    public String country;
    public String devVersion;
    public String modVersion;
    public String lastOnlineTime;
    public String activeTime;
    public String ipAddr;

    public long parseActiveTime() {
        try {
            // One format for all, so one parse at a time.
            synchronized (DATE_FORMAT) {
                // If the text does not match the pattern, this returns 0 rather than throwing, so
                // 0 stands for both the epoch and a bad value.
                return DATE_FORMAT.parse(activeTime).getTime();
            }
        } catch (ParseException e) {
            e.printStackTrace();
            return 0;
        }
    }

    public long parseLastOnlineTime() {
        try {
            synchronized (DATE_FORMAT) {
                return DATE_FORMAT.parse(lastOnlineTime).getTime();
            }
        } catch (ParseException e) {
            e.printStackTrace();
            return 0;
        }
    }
}
