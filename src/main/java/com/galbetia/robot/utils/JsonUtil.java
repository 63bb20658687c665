/*
 * Converts objects to JSON strings and back with Gson, building a fresh Gson for each call from
 * the options given. Every toJson overload passes to the six-argument form with defaults filled
 * in, and every fromJson overload passes to a three-argument form. None of them throws on bad
 * input; instead they log the error and return an empty JSON value or null.
 */
package com.galbetia.robot.utils;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;

public class JsonUtil {



    public static final String TAG = "gson";

    public static final String EMPTY = "";

    public static final String EMPTY_JSON = "{}";

    public static final String EMPTY_JSON_ARRAY = "[]";

    public static final String DEFAULT_DATE_PATTERN = "yyyy-MM-dd HH:mm:ss SSS";

    public static final Double SINCE_VERSION_10 = 1.0D;

    public static final Double SINCE_VERSION_11 = 1.1D;

    public static final Double SINCE_VERSION_12 = 1.2D;

    /**
     * Null fields are left out unless serializeNulls is set, and a null version applies no version
     * filter.
     */
    public static String toJson(Object obj, Type type, boolean serializeNulls, Double version, String datePattern, boolean excludesFieldsWithoutExpose) {
        // A null object gives "{}" without building a Gson.
        if (obj == null) {
            return EMPTY_JSON;
        }
        GsonBuilder gb = new GsonBuilder();
        if (serializeNulls) {
            gb.serializeNulls();
        }
        if (version != null) {
            gb.setVersion(version);
        }
        // A null or empty pattern falls back to the default, so a Date is always formatted with an
        // explicit pattern.
        gb.setDateFormat(isEmpty(datePattern) ? DEFAULT_DATE_PATTERN : datePattern);
        if (excludesFieldsWithoutExpose) {
            gb.excludeFieldsWithoutExposeAnnotation();
        }
        Gson gson = gb.create();
        String str;
        try {
            // An explicit type is needed for generic objects such as a List of beans, whose
            // element type is lost at runtime.
            str = type != null ? gson.toJson(obj, type) : gson.toJson(obj);
        } catch (Exception e) {
            String errMsg = "目标对象 " + obj.getClass().getName() + " 转换 JSON 字符串时，发生异常！";
            Log.d(TAG, errMsg, e);
            // On failure the fallback keeps the JSON shape: collections, iterators, enumerations
            // and arrays become "[]", and anything else becomes "{}".
            if ((obj instanceof Collection) || (obj instanceof Iterator) || (obj instanceof Enumeration) || obj.getClass().isArray())
                str = EMPTY_JSON_ARRAY;
            else {
                str = EMPTY_JSON;
            }
        }
        return str;
    }

    public static String toJson(Object obj) {
        return toJson(obj, null, false, null, null, false);
    }

    public static String toJson(Object obj, String datePattern) {
        return toJson(obj, null, false, null, datePattern, false);
    }

    public static String toJson(Object obj, Double version) {
        return toJson(obj, null, false, version, null, false);
    }

    public static String toJson(Object obj, boolean excludesFieldsWithoutExpose) {
        return toJson(obj, null, false, null, null, excludesFieldsWithoutExpose);
    }

    public static String toJson(Object obj, Double version, boolean excludesFieldsWithoutExpose) {
        return toJson(obj, null, false, version, null, excludesFieldsWithoutExpose);
    }

    public static String toJson(Object obj, Type type) {
        return toJson(obj, type, false, null, null, false);
    }

    public static String toJson(Object obj, Type type, Double version) {
        return toJson(obj, type, false, version, null, false);
    }

    public static String toJson(Object obj, Type type, boolean excludesFieldsWithoutExpose) {
        return toJson(obj, type, false, null, null, excludesFieldsWithoutExpose);
    }

    public static String toJson(Object obj, Type type, Double version, boolean excludesFieldsWithoutExpose) {
        return toJson(obj, type, false, version, null, excludesFieldsWithoutExpose);
    }

    /**
     * Parses by TypeToken, so generic results such as a list of beans keep their element type;
     * null or empty input returns null at once.
     */
    public static <T> T fromJson(String json, TypeToken<T> typeToken, boolean excludesFieldsWithoutExpose) {
        if (isEmpty(json)) {
            return null;
        }
        GsonBuilder gb = new GsonBuilder();
        if (excludesFieldsWithoutExpose) {
            gb.excludeFieldsWithoutExposeAnnotation();
        }
        Gson gson = gb.create();
        try {
            return gson.fromJson(json, typeToken.getType());
        } catch (Exception e) {
            String errMsg = json + " 无法转换为 " + typeToken.getRawType().getName() + " 对象!";
            Log.e(TAG, errMsg, e);
        }
        // Reached only when parsing threw; the error is logged with the raw input and the target
        // type's class name.
        return null;
    }

    public static <T> T fromJson(String json, TypeToken<T> typeToken) {
        return fromJson(json, typeToken, false);
    }

    /**
     * Same as the TypeToken form but for a plain class; parse errors also come back as null, so a
     * null result may mean empty or unparsable input.
     */
    public static <T> T fromJson(String json, Class<T> clazz, boolean excludesFieldsWithoutExpose) {
        if (isEmpty(json)) {
            return null;
        }
        GsonBuilder gb = new GsonBuilder();
        if (excludesFieldsWithoutExpose) {
            gb.excludeFieldsWithoutExposeAnnotation();
        }
        Gson gson = gb.create();
        try {
            return gson.fromJson(json, clazz);
        } catch (Exception e) {
            String errMsg = json + " 无法转换为 " + clazz.getName() + " 对象!";
            Log.e(TAG, errMsg, e);
        }
        return null;
    }

    public static <T> T fromJson(String json, Class<T> clazz) {
        return fromJson(json, clazz, false);
    }

    /**
     * Only null and the exact empty string count; whitespace does not.
     */
    public static boolean isEmpty(String str) {
        return (str == null) || (EMPTY.equals(str));
    }


}
