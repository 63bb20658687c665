/*
 * Writes a Device to a Parcel and reads it back through CREATOR, then checks that every field
 * returns. The attributes map is checked with a Point in it, with Gson-parsed values plus a nested
 * Device, and as null. Both tests go through roundTrip.
 */
package com.galbetia.robot.network.bean;

import android.app.Application;
import android.graphics.Point;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * A Device survives a Parcel, its attribute values included.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DeviceTest {

    @Test
    public void deviceSurvivesAParcel() {
        Device device = new Device();
        device.physicalDeviceId = "robot-1";
        device.deviceId = 7;
        device.name = "客厅";
        device.subDomainId = 6470;
        device.subDomainName = "robot";
        device.aesKey = "key";
        device.owner = 42;
        // A named status constant, so that the status field's own value is what gets checked.
        device.status = Device.LOCAL_ONLINE;
        // A Point inside the map makes the parcel carry a Parcelable value; map equality then
        // compares entries, and Point compares x and y.
        device.attributes = Collections.<String, Object>singletonMap("pos", new Point(3, 4));
        device.bindTime = "2020-01-02 03:04:05";
        Device back = roundTrip(device);

        assertEquals("robot-1", back.physicalDeviceId);
        assertEquals(7, back.deviceId);
        assertEquals("客厅", back.name);
        assertEquals(6470, back.subDomainId);
        assertEquals("robot", back.subDomainName);
        assertEquals("key", back.aesKey);
        assertEquals(42, back.owner);
        assertEquals(Device.LOCAL_ONLINE, back.status);
        assertEquals(device.attributes, back.attributes);
        assertEquals("2020-01-02 03:04:05", back.bindTime);
    }

    /** Attributes as Gson parses them (text, numbers, maps), a Device among them, or none. */
    @Test
    public void attributesFromJsonOrNoneSurviveAParcel() {
        Device device = new Device();
        // A new Device has null attributes, and they must come back null, not as an empty map.
        assertNull(roundTrip(device).attributes);
        // Gson parses into Map<String, Object> with every number as a Double and nested objects as
        // maps, so volume 3 comes back as 3.0 and pos as a map with x 1.5.
        device.attributes = new Gson().fromJson("{\"mode\":\"auto\",\"volume\":3,\"pos\":{\"x\":1.5}}",
                new TypeToken<Map<String, Object>>() {}.getType());
        Device dock = new Device();
        dock.name = "dock";
        // The parsed map accepts puts, and the nested value must come back as a Device, not as a
        // map.
        device.attributes.put("dock", dock);
        Map<String, Object> back = roundTrip(device).attributes;
        assertEquals(Arrays.asList("auto", 3.0, Collections.singletonMap("x", 1.5)),
                Arrays.asList(back.get("mode"), back.get("volume"), back.get("pos")));
        assertEquals("dock", ((Device) back.get("dock")).name);
    }

    private static Device roundTrip(Device device) {
        Parcel parcel = Parcel.obtain();
        device.writeToParcel(parcel, 0);
        // Rewinds to the start, because writing leaves the position at the end and reading would
        // otherwise find nothing.
        parcel.setDataPosition(0);
        Device back = Device.CREATOR.createFromParcel(parcel);
        // The parcel goes back to the pool only after back has been read out of it.
        parcel.recycle();
        return back;
    }
}
