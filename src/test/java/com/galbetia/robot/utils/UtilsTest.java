/*
 * Tests the app's utilities one by one under Robolectric with a plain Application: the cached
 * login user, toasts, a verification-code countdown on a TextView, JSON conversion, and image
 * loading through Glide and Fresco. Timed behaviour is driven by running the main looper for
 * simulated durations. The exception is the Glide load, which decodes on worker threads and is
 * polled in real time.
 */
package com.galbetia.robot.utils;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.drawable.TransitionDrawable;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.soloader.SoLoader;
import com.galbetia.robot.R;
import com.google.gson.reflect.TypeToken;

import galbetia.matrix.model.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The utilities.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UtilsTest {
    @Test
    public void cacheManagerKeepsTheLoginUser() {
        User user = new User();
        user.userId = 42;
        user.phone = "13800000000";
        user.userType = User.TYPE_OWNER;
        // Saving then reading must return the same fields; the check covers the id, phone and user
        // type.
        CacheManager.saveLoginInfo(user);
        User back = CacheManager.getLoginInfo();
        assertEquals(42, back.userId);
        assertEquals("13800000000", back.phone);
        assertEquals(User.TYPE_OWNER, back.userType);
    }

    @Test
    public void toastUtilsShowsShortAndLongToasts() {
        ToastUtils toasts = ToastUtils.getInstance(RuntimeEnvironment.getApplication());
        toasts.showShortToast("添加失败");
        assertEquals("添加失败", ShadowToast.getTextOfLatestToast());
        // ShadowToast keeps the latest toast, so its duration tells the short call from the long
        // one.
        assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration());
        toasts.showLongToast("删除失败");
        assertEquals("删除失败", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
    }

    @Test
    public void verificationCodeCountDownTimerCountsDownThenResets() {
        TextView view = new TextView(RuntimeEnvironment.getApplication());
        // 3000 ms in all, with 1000 ms ticks; after 1 s of looper time the tick shows 2 seconds
        // left, the view is not clickable and its text is grey.
        new VerificationCodeCountDownTimer(view, 3000, 1000).start();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("2S倒计时", view.getText().toString());
        assertFalse(view.isClickable());
        assertEquals(0xFFBDBDBD, view.getCurrentTextColor());
        // Three more seconds pass the 3 s end, so the finish puts back the label, the clickability
        // and the gold text colour.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("获取验证码", view.getText().toString());
        assertTrue(view.isClickable());
        assertEquals(0xFFC09864, view.getCurrentTextColor());
    }

    /**
     * Round trip through a generic type; what is empty or cannot be read comes back as null, and a
     * null object is written as "{}".
     */
    @Test
    public void jsonUtilRoundTripsAndAnswersNullForWhatItCannotRead() {
        User user = new User();
        user.userId = 7;
        user.nickName = "小明";
        // The anonymous TypeToken subclass keeps List<User> at runtime, so the elements come back
        // as User rather than as maps.
        List<User> back = JsonUtil.fromJson(JsonUtil.toJson(Collections.singletonList(user)),
                new TypeToken<List<User>>() {});
        assertEquals(7, back.get(0).userId);
        assertEquals("小明", back.get(0).nickName);
        // Empty text and broken JSON both give null rather than an exception.
        assertNull(JsonUtil.fromJson("", User.class));
        assertNull(JsonUtil.fromJson("[not json", User.class));
        assertEquals("{}", JsonUtil.toJson(null));
    }

    /** The default image shows while the file loads, then the file's own pixels (a real decode). */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void glideImageLoaderLoadsTheFileIntoTheView() throws Exception {
        File file = File.createTempFile("face", ".png");
        file.deleteOnExit();
        // A 4 × 4 image where i % 4 is the column and i / 4 the row, so the loop fills all 16
        // pixels with one RGB colour.
        BufferedImage image = new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < 16; i++) image.setRGB(i % 4, i / 4, 0xFF00FF);
        ImageIO.write(image, "png", file);
        Activity activity = Robolectric.setupActivity(Activity.class);
        ImageView view = new ImageView(activity);
        activity.setContentView(view);
        new GlideImageLoader().displayImage(activity, file.getPath(), view, 8, 8);
        shadowOf(getMainLooper()).idle();
        // Right after the call, before any decode has been delivered, the view shows the default
        // image resource.
        assertEquals(R.drawable.ic_default_image, shadowOf(view.getDrawable()).getCreatedFromResId());
        Bitmap loaded = null;
        // Polls for up to 10 s of real time; idle delivers Glide's posted result, and its fade-in
        // sets a TransitionDrawable whose layer 1 holds the loaded bitmap.
        for (long end = System.nanoTime() + 10_000_000_000L; loaded == null && System.nanoTime() < end; Thread.sleep(10)) {
            shadowOf(getMainLooper()).idle();
            if (view.getDrawable() instanceof TransitionDrawable)
                loaded = ((GlideBitmapDrawable) ((TransitionDrawable) view.getDrawable()).getDrawable(1)).getBitmap();
        }
        assertNotNull("No image within 10 s", loaded);
        // TYPE_INT_RGB has no alpha, so 0xFF00FF written to the file reads back opaque as
        // 0xFFFF00FF.
        assertEquals(0xFFFF00FF, loaded.getPixel(0, 0));
    }

    @Test
    public void frescoUtilHandsTheUrlToTheView() {
        // Test mode must be set before Fresco.initialize, or initializing would try to load native
        // libraries.
        SoLoader.setInTestMode();
        Fresco.initialize(RuntimeEnvironment.getApplication());
        try {
            SimpleDraweeView view = new SimpleDraweeView(RuntimeEnvironment.getApplication());
            FrescoUtil.loadImage(view, "http://127.0.0.1/face.png");
            // The controller's text includes its URI, so this shows only that loadImage handed the
            // URL on, not that anything was fetched.
            assertTrue(view.getController().toString().contains("http://127.0.0.1/face.png"));
        } finally {
            // In finally, so that a failed assertion still leaves no Fresco state behind.
            Fresco.shutDown();
        }
    }
}
