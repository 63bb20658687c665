/*
 * Holds a topic message: its type, key and raw JSON value, plus a subdomain. Being transient, the
 * subdomain is never read from or written to JSON and is attached through setSubDomain or the copy
 * constructor. FRAME_DEVICE and FRAME_CUSTOM are two frame labels.
 */
package galbetia.matrix.subscription;

import com.google.gson.JsonElement;

public class TopicData {
    public static final String FRAME_DEVICE = "deviceData";
    public static final String FRAME_CUSTOM = "customData";

    private String type;
    private String key;
    private JsonElement value;
    private transient String subDomain;

    protected TopicData(TopicData data, String subDomain) {
        this.type = data.type;
        this.key = data.key;
        this.value = data.value;
        this.subDomain = subDomain;
    }

    public void setSubDomain(String subDomain) {
        this.subDomain = subDomain;
    }

    public String getSubDomain() {
        return subDomain;
    }

    public String getType() {
        return type;
    }

    public String getKey() {
        return key;
    }

    /**
     * Returns the JSON text, not the unwrapped value: a string value on comes back with its
     * quotes, as "on". A null value field throws NullPointerException.
     */
    public String getValue() {
        return value.toString();
    }

    @Override
    public String toString() {
        return "TopicData{" +
                "subDomain='" + subDomain + '\'' +
                ", type='" + type + '\'' +
                ", key='" + key + '\'' +
                ", value=" + value +
                '}';
    }
}
