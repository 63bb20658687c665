/*
 * Each call parses the whole text again and reads one top-level member; text that is not a JSON
 * object makes the parse or getAsJsonObject throw.
 */
package galbetia.matrix.util;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * Reads one field of a JSON object. A missing field reads as false or null.
 */
public class GsonUtil {
    private GsonUtil() {
    }

    private static JsonElement field(String json, String name) {
        return JsonParser.parseString(json).getAsJsonObject().get(name);
    }

    public static boolean parseBoolean(String json, String name) {
        JsonElement element = field(json, name);
        // A JSON null is a JsonNull element, not a Java null, so getAsBoolean is called on it and
        // throws instead of giving false.
        return element != null && element.getAsBoolean();
    }

    public static String parseString(String json, String name) {
        JsonElement element = field(json, name);
        return element == null || element.isJsonNull() ? null : element.getAsString();
    }

    public static <T> List<T> parseList(String json, String name, TypeToken<List<T>> type) {
        return parseElement(json, name, type);
    }

    public static <T> T parseElement(String json, String name, TypeToken<T> type) {
        // A missing member passes a null element, and Gson's fromJson returns null for it.
        return new Gson().fromJson(field(json, name), type.getType());
    }
}
