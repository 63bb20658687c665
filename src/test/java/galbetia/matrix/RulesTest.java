/*
 * Checks model rules that need no network: TimeCycle's day bitmask and its text form, the JSON
 * that Gson produces for a DeviceTask with a command and time rule, and argument checks in the
 * managers. The argument checks pass a null callback, so IllegalArgumentException is expected to
 * be thrown directly by the call.
 */
package galbetia.matrix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import galbetia.matrix.app.Matrix;
import galbetia.matrix.model.DeviceTask;
import galbetia.matrix.model.TimeCycle;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules of timer tasks and of argument checks. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void timeCyclesNameTheirDays() {
        TimeCycle weekend = TimeCycle.week(TimeCycle.WEEK_SUNDAY | TimeCycle.WEEK_SATURDAY);
        assertTrue(weekend.isWeek());
        // Sunday and Saturday combine to 0x41, bits 0 and 6, and a TimeRule keeps the cycle
        // unchanged.
        assertEquals(0x41, new DeviceTask.TimeRule(0, weekend).getTimeCycle().getDays());
        // Parsing "week[1,5]" sets bits 1 and 5, giving 0x22.
        assertEquals(0x22, TimeCycle.parse("week[1,5]").getDays());
        // "day" parses to the shared DAY constant itself, whose mask is 0; an unknown text gives
        // null rather than an exception.
        assertSame(TimeCycle.DAY, TimeCycle.parse("day"));
        assertEquals(0, TimeCycle.DAY.getDays());
        assertNull(TimeCycle.parse("weekly"));
    }

    @Test
    public void deviceTasksCarryACommandAndATimeRule() {
        DeviceTask task = new DeviceTask("t").setCommand(new MatrixMessage(65, new byte[] {1, 2, 3}))
                .setTimeRule(1767261600000L, TimeCycle.ONCE);
        // The device id is set after setCommand, yet it appears in deviceCmd below.
        task.setDeviceId(9);
        task.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
        JsonObject json = new Gson().toJsonTree(task).getAsJsonObject();
        JsonObject command = json.getAsJsonObject("command");
        assertEquals("device-command", command.get("name").getAsString());
        // The command code is written as the string "65", and the content goes into "binary" as
        // text.
        assertEquals("{\"deviceId\":9,\"code\":\"65\",\"binary\":\"AQID\"}", command.get("deviceCmd").toString());
        assertEquals("once", json.getAsJsonObject("timeRule").get("timeCycle").getAsString());
        assertEquals("Asia/Shanghai", json.getAsJsonObject("timeRule").get("timeZone").getAsString());
        assertEquals(1767261600000L, task.getTimeRule().getTimePoint());
    }

    @Test
    public void checksArgumentsBeforeSending() {
        // Each case has one bad argument: device id 0, a null physical id, an empty account and
        // nickname, and a negative verify code type.
        assertThrows(IllegalArgumentException.class, () -> Matrix.bindManager().unbindDevice(0, null));
        assertThrows(IllegalArgumentException.class, () -> Matrix.bindManager().bindDevice("robot", null, "x", null));
        assertThrows(IllegalArgumentException.class, () -> Matrix.accountManager().register("", null, "pw", "1", "", null));
        assertThrows(IllegalArgumentException.class, () -> Matrix.accountManager().requireVerifyCode("ann", -1, null));
    }
}
