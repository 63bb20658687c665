/*
 * Static client for air and weather data on a zc-pm25 service that is created on first use. Each
 * method builds the remote method name by appending source to a prefix; for example, getCurrent
 * with TYPE_PM25 calls getLatestPM25Data. getHistory picks getLastDays or getLastHours from the
 * TimeUnit and sends the count as days or hours. It returns only the history array of the reply,
 * as a JSON string.
 */
package galbetia.matrix.ext;

import galbetia.matrix.MatrixCallback;
import galbetia.matrix.MatrixError;
import galbetia.matrix.service.MatrixService;
import galbetia.matrix.util.GsonUtil;

import com.google.gson.JsonArray;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * 天气数据 SDK 客户端
 */
public class WeatherHelper {
    /**
     * When passed as source, these strings become the suffix of the remote method name.
     */
    public static final String TYPE_PM25 = "PM25Data";
    public static final String TYPE_WEATHER = "WeatherData";
    public static final String TYPE_AQI = "Aqi";

    private static MatrixService service;

    private WeatherHelper() {
    }

    private static MatrixService getService() {
        if (service == null) {
            service = new MatrixService("zc-pm25", 1);
        }

        return service;
    }

    public static void getCurrent(String source, String area, final MatrixCallback<String> callback) {
        Map params = new HashMap<>();
        params.put("area", area);
        // The reply string reaches the caller unchanged, with no parsing.
        getService().requestAsync("getLatest" + source, params, callback);
    }

    public static void getHistory(String source, String area, int value, TimeUnit unit, final MatrixCallback<String> callback) {
        Map params = new HashMap<>();
        params.put("area", area);
        MatrixCallback<String> requestCallback = new MatrixCallback<String>() {
            @Override
            public void success(String data) {
                // Only the history field is kept; every other field of the reply is dropped.
                JsonArray history = GsonUtil.parseElement(data, "history", new TypeToken<JsonArray>() {
                });
                callback.success(history.toString());
            }

            @Override
            public void error(MatrixError error) {
                callback.error(error);
            }
        };

        // Any unit other than DAYS or HOURS throws at once on the calling thread, before any
        // request is sent, rather than through callback.error.
        switch (unit) {
            case DAYS:
                params.put("days", value);
                getService().requestAsync("getLastDays" + source, params, requestCallback);
                break;
            case HOURS:
                params.put("hours", value);
                getService().requestAsync("getLastHours" + source, params, requestCallback);
                break;
            default:
                throw new IllegalArgumentException("Only support for days and hours");
        }

    }
}
