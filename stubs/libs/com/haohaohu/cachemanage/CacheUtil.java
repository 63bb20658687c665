package com.haohaohu.cachemanage;

import com.google.gson.Gson;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * STAND-IN for CacheManage's CacheUtil (no registry here serves it); only the members this app
 * calls. A process-wide key/value cache that holds each value as a string: objects as their JSON,
 * strings as they are. Safe to use from any thread.
 */
public class CacheUtil {
    private static final Map<String, String> CACHE = new ConcurrentHashMap<>();

    public static void put(String key, Object value) {
        CACHE.put(key, value instanceof String ? (String) value : new Gson().toJson(value));
    }

    /**
     * The stored string, or null when nothing is stored under key.
     */
    public static String get(String key) {
        return CACHE.get(key);
    }
}
