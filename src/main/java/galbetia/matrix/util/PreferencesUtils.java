/*
 * Every method opens the same private file, named by NAME, through the given Context. Writes use
 * apply, so they return before reaching disk, yet a read made right after already sees the new
 * value in memory.
 */
package galbetia.matrix.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's own SharedPreferences. A missing string reads as null, a missing long as -1.
 */
public class PreferencesUtils {
    private static final String NAME = "galbetia_matrix";

    private PreferencesUtils() {
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static String getString(Context context, String key) {
        return preferences(context).getString(key, null);
    }

    public static void putString(Context context, String key, String value) {
        preferences(context).edit().putString(key, value).apply();
    }

    public static long getLong(Context context, String key) {
        // A stored -1 reads the same as a missing key, so callers cannot tell the two apart.
        return preferences(context).getLong(key, -1);
    }

    public static void putLong(Context context, String key, long value) {
        preferences(context).edit().putLong(key, value).apply();
    }

    public static void remove(Context context, String key) {
        preferences(context).edit().remove(key).apply();
    }
}
