/*
 * Builds a class-type Topic whose key is the Gson tree of a class name, a primary-key map and an
 * operation mask. ClassTopic objects exist only to give that JSON its shape, and the resulting
 * topic has a null subdomain.
 */
package galbetia.matrix.subscription;

import com.google.gson.Gson;

import java.util.Collections;
import java.util.Map;

public class ClassTopic {
    /**
     * Each op type is one bit, so masks combine with OR: CREATE | DELETE is 1 | 8 = 9, and
     * OPTYPE_ALL is 15.
     */
    public static int OPTYPE_CREATE = 1;
    public static int OPTYPE_REPLACE = 1 << 1;
    public static int OPTYPE_UPDATE = 1 << 2;
    public static int OPTYPE_DELETE = 1 << 3;
    public static int OPTYPE_ALL = OPTYPE_CREATE | OPTYPE_REPLACE | OPTYPE_UPDATE | OPTYPE_DELETE;

    private final String className;
    private final Map<String, Object> primaryKey;
    private final int opType;

    private ClassTopic(String className, Map<String, Object> primaryKey, int type) {
        this.className = className;
        // A null map throws NullPointerException here. format serializes the key right away, so
        // later changes to the caller's map do not reach the topic.
        this.primaryKey = Collections.unmodifiableMap(primaryKey);
        this.opType = type;
    }

    public static Topic format(String className, Map<String, Object> primaryKey, int opType) {
        ClassTopic topic = new ClassTopic(className, primaryKey, opType);

        return new Topic(null, Topic.CLASS, new Gson().toJsonTree(topic));
    }
}
