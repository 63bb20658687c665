/*
 * Runs the robot app in Robolectric against a cloud whose router address comes from the
 * galbetia.router system property, then saves screenshots. It signs in the fixed phone number, and
 * if login fails it registers that number with a verification code fetched over HTTP from the
 * router. It caches the user, finds or binds the fixed device, and opens RobotActivity for it.
 * await returns each cloud call's result, so the steps run in order on the test thread.
 */
package com.galbetia.robot;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.facebook.soloader.SoLoader;
import com.galbetia.robot.utils.CacheManager;

import galbetia.matrix.MatrixError;
import galbetia.matrix.app.AccountManager;
import galbetia.matrix.app.BindManager;
import galbetia.matrix.app.Matrix;
import galbetia.matrix.model.Device;
import galbetia.matrix.model.User;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import static android.os.Looper.getMainLooper;
import static galbetia.matrix.CloudTest.await;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the robot app in Robolectric, its host here, against a RUNNING cloud stand-in (see the
 * README), doing only the host's part: signs a user in as the login screen would, binds the
 * stand-in's device 0000A1B2C3D4 if needed, opens RobotActivity for it and saves a screenshot of
 * tab 2 and of tab 3 under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class RobotLauncher {
    private static final String PHONE = "13900000001";
    private static final String ROBOT = "0000A1B2C3D4";

    @BeforeClass
    public static void noNativeLibraries() {
        // Set once, before any test, so that native library loading is skipped on the JVM.
        SoLoader.setInTestMode();
    }

    @Test
    public void run() throws Exception {
        AccountManager accounts = Matrix.accountManager();
        User user;
        // Any MatrixError from login, whatever its cause, takes the registration path.
        try {
            user = await(cb -> accounts.login(PHONE, "secret", cb));
        } catch (MatrixError noAccountYet) {
            // A code is requested first so that the endpoint below has one to return for PHONE.
            await(cb -> accounts.requireVerifyCode(PHONE, 1, cb));
            // The URL is built by joining strings, so if the router property is unset the URL
            // starts with "null" and the builder rejects it.
            String code = new OkHttpClient().newCall(new Request.Builder().url(System.getProperty("galbetia.router")
                    + "/standin/verifyCode?account=" + PHONE).build()).execute().body().string();
            user = await(cb -> accounts.register(PHONE, null, "secret", code, "Ann", cb));
        }
        // Saved before RobotActivity is built, so the cached user is already present when the
        // activity starts.
        CacheManager.saveLoginInfo(user);
        BindManager bind = Matrix.bindManager();
        Device robot = null;
        // The cast is unchecked; if several devices match, the last one is kept.
        for (Device device : (List<Device>) await(cb -> bind.listDevices(cb))) {
            if (ROBOT.equals(device.physicalDeviceId)) robot = device;
        }
        // Binding happens only when the list has no match, so repeated runs reuse the same device.
        if (robot == null) robot = await(cb -> bind.bindDevice("robot", ROBOT, "Robot", cb));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RobotActivity.class)
                .putExtra("physicalDeviceId", ROBOT).putExtra("deviceId", robot.deviceId);
        Activity activity = Robolectric.buildActivity(RobotActivity.class, intent).setup().get();
        screenshot(activity, R.id.tab2, "robot-tab2.png");
        screenshot(activity, R.id.tab3, "robot-tab3.png");
    }

    /** Shows the tab, lets its screen load for two seconds, and draws the window into a PNG. */
    private static void screenshot(Activity activity, int tab, String name) throws Exception {
        activity.findViewById(tab).performClick();
        // Idling the looper alone would not wait for replies arriving on other threads, so each
        // step also sleeps in real time while the looper clock advances by the same 20 ms.
        for (int i = 0; i < 100; i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        View window = activity.getWindow().getDecorView();
        // Sized from the laid-out decor view; real drawing relies on the native graphics mode set
        // on the class.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so target must already exist or
        // FileOutputStream throws.
        File file = new File("target", name);
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("[Robot launcher] tab screenshot: " + file.getAbsolutePath());
    }
}
