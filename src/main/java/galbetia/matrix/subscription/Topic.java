/*
 * Identifies a subscription target by subdomain, type and a JSON key. The "zc-" type prefix is
 * reserved for the built-in status, property, warning and class topics. Gson writes only type and
 * key, since subDomain is transient, yet equals and hashCode also compare subDomain. customTopic
 * rejects reserved types.
 */
package galbetia.matrix.subscription;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

import java.util.Objects;

public class Topic {
    private static final String PREFIX = "zc-";
    public static final String STATUS = PREFIX + "status";
    public static final String PROPERTY = PREFIX + "property";
    static final String WARNING = PREFIX + "warning";
    public static final String CLASS = PREFIX + "class";

    public final transient String subDomain;
    private final String type;
    private final JsonElement key;

    Topic(String subDomain, String type, JsonElement key) {
        this.subDomain = subDomain;
        this.type = type;
        this.key = key;
    }

    Topic(String subDomain, String type, String deviceId) {
        // The id becomes a JSON string primitive, so a device topic never equals a class topic,
        // whose key is a JSON object.
        this(subDomain, type, new Gson().toJsonTree(deviceId));
    }

    public String getType() {
        return type;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Topic topic = (Topic) o;

        // subDomain may be null, as for class topics, hence Objects.equals. Keys compare as JSON
        // trees, by structure.
        if (!Objects.equals(subDomain, topic.subDomain)) return false;
        if (!type.equals(topic.type)) return false;
        return key.equals(topic.key);

    }

    @Override
    public int hashCode() {
        int result = subDomain != null ? subDomain.hashCode() : 0;
        result = 31 * result + type.hashCode();
        result = 31 * result + key.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "Topic{" +
                "subDomain='" + subDomain + '\'' +
                ", type='" + type + '\'' +
                ", key=" + key +
                '}';
    }

    public static Topic customTopic(String subDomain, String type, String key) {
        if (isPreserved(type)) throw new IllegalArgumentException("Type \"" + type + "\" preserved for internal use");
        return new Topic(subDomain, type, key);
    }

    /**
     * The check ignores case: "ZC-Status" lowercases to "zc-status" and counts as reserved. A null
     * type throws NullPointerException.
     */
    public static boolean isPreserved(String type) {
        return type.toLowerCase().startsWith(PREFIX);
    }
}
