// Stand-in for the IoT cloud (test code, not the real cloud): see CloudStandIn.
package standin.cloud;

import static standin.cloud.CloudStandIn.BAD_PARAM;
import static standin.cloud.CloudStandIn.NO_SUCH_API;
import static standin.cloud.CloudStandIn.json;
import static standin.cloud.CloudStandIn.time;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * STAND-IN for the cloud's small services: zc-feedback, zc-pm25 (air and weather readings,
 * worked out from the area and the hour) and the region router zc-global.
 */
final class Extras {
    private static final Pattern WEATHER_API = Pattern.compile("(getLatest|getLastDays|getLastHours)(PM25Data|WeatherData|Aqi)");
    private static final long HOUR = TimeUnit.HOURS.toMillis(1);

    private Extras() {
    }

    /** zc-feedback: takes a signed-in user's feedback (an optional type and an extend object). */
    static Object feedback(CloudStandIn.Call call) throws CloudStandIn.CloudError {
        if (!call.api.equals("submitFeedback"))
            throw new CloudStandIn.CloudError(NO_SUCH_API, "No api zc-feedback/" + call.api);
        call.user();
        if (call.has("extend") && !call.params.get("extend").isJsonObject())
            throw new CloudStandIn.CloudError(BAD_PARAM, "extend must be an object");
        return null;
    }

    /** zc-pm25: the latest reading of an area, or its readings of the last days or hours. */
    static Object weather(CloudStandIn.Call call) throws CloudStandIn.CloudError {
        Matcher api = WEATHER_API.matcher(call.api);
        if (!api.matches()) throw new CloudStandIn.CloudError(NO_SUCH_API, "No api zc-pm25/" + call.api);
        call.user();
        String area = call.string("area");
        long now = System.currentTimeMillis() / HOUR * HOUR;
        if (api.group(1).equals("getLatest")) return reading(api.group(2), area, now);
        boolean days = api.group(1).equals("getLastDays");
        long count = call.number(days ? "days" : "hours");
        if (count < 1 || count > (days ? 30 : 72))
            throw new CloudStandIn.CloudError(BAD_PARAM, "Only the last 30 days or 72 hours are kept");
        JsonArray history = new JsonArray();
        for (long i = count; i >= 1; i--) history.add(reading(api.group(2), area, now - i * (days ? 24 * HOUR : HOUR)));
        return json("history", history);
    }

    /**
     * Readings are not measured here but worked out from a hash of the area and the hour. The same
     * area and hour always give the same numbers, whereas the real zc-pm25 reports measured
     * values.
     */
    private static JsonObject reading(String source, String area, long hour) {
        int seed = Math.abs(Arrays.hashCode(new Object[] {area, hour}));
        JsonObject reading = json("area", area, "time", time(hour, false));
        if (source.equals("PM25Data")) reading.addProperty("pm25", 5 + seed % 150);
        else if (source.equals("Aqi")) reading.addProperty("aqi", seed % 300);
        else {
            reading.addProperty("temperature", seed % 40 - 5);
            reading.addProperty("humidity", 20 + seed / 40 % 70);
        }
        return reading;
    }

    /** zc-global/getRegion: the region that serves a country, and its addresses. */
    static Object region(CloudStandIn.Call call, CloudStandIn cloud) throws CloudStandIn.CloudError {
        if (!call.api.equals("getRegion")) throw new CloudStandIn.CloudError(NO_SUCH_API, "No api zc-global/" + call.api);
        String environment = call.string("environment");
        if (!environment.matches("test|product|dev"))
            throw new CloudStandIn.CloudError(BAD_PARAM, "environment must be test, product or dev");
        String country = call.string("countryCode").toUpperCase();
        String region = country.equals("CN") ? "cn"
                : country.matches("DE|FR|GB|IT|ES|NL|SE|NO|DK|FI|PL|AT|BE|CH|IE|PT") ? "eu" : "us";
        return json("region", region, "environment", environment, "router", cloud.baseUrl(), "gateway", cloud.gatewayUrl());
    }
}
