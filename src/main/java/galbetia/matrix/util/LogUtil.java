package galbetia.matrix.util;

import android.util.Log;

/**
 * Debug logging of the SDK.
 */
public class LogUtil {
    private LogUtil() {
    }

    public static void d(String tag, String message) {
        // The tag and message are passed to Logcat at debug level unchanged.
        Log.d(tag, message);
    }
}
