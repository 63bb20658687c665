/*
 * Drives RobotActivity under Robolectric, inside RobotApplication, against the cloud that
 * CloudTest provides, and checks the contacts tab and the users tab end to end. Every test starts
 * from signInWithASharedRobot, which registers a fresh robot, signs up a friend and then the
 * owner, caches the owner's login, binds the robot, shares it with the friend, and only then
 * launches the screens. Cloud answers arrive on other threads and take effect only when the main
 * looper runs their posted tasks. For that reason click drains the looper and expectRows polls it.
 * The last test holds every raymondService call on a latch so that its answers land after both
 * activities are destroyed.
 */
package com.galbetia.robot;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.soloader.SoLoader;
import com.galbetia.robot.fragment.RobotTab2Fragment;
import com.galbetia.robot.fragment.RobotTab3Fragment;
import com.galbetia.robot.utils.CacheManager;

import galbetia.matrix.CloudTest;
import galbetia.matrix.app.BindManager;
import galbetia.matrix.app.Matrix;

import standin.cloud.CloudStandIn;
import standin.cloud.RaymondService;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The robot's screens as RobotActivity joins them, in the robot app's own Application,
 * against the cloud stand-in (raymondService). The owner of a robot shared with a friend is
 * signed in as the login screen would sign in.
 */
@Config(application = RobotApplication.class)
public class RobotScreensTest extends CloudTest {
    /**
     * Text expected in tv_name_phone for the contact saved as name Ann with this phone: the name,
     * four spaces, then the phone.
     */
    private static final String ANN = "Ann    13912345678";
    private static final String BOB = "Bob    13813911111";
    /**
     * Static, because JUnit makes a new instance for each test; the count gives each test a
     * physical id nobody has used yet (robot-1, robot-2, …).
     */
    private static int robots;
    private String robot;
    /**
     * Numeric id the cloud returns on registration; start passes it to RobotActivity, and
     * shareDevice uses it.
     */
    private long deviceId;
    private String ownerPhone;
    private String friendPhone;
    /**
     * Controller for the launch in setup; the late-answer test uses it to take this activity
     * through pause, stop and destroy.
     */
    private ActivityController<RobotActivity> screens;
    private Activity activity;

    @BeforeClass
    public static void noNativeLibraries() {
        // SoLoader's test mode skips loading native libraries, which a plain JVM run of Fresco
        // could not do.
        SoLoader.setInTestMode();
    }

    /** The robot app's Application has started the SDK. */
    @Override
    public void initSdk() {
    }

    @Before
    public void signInWithASharedRobot() throws Exception {
        robot = "robot-" + ++robots;
        // Registers under the sub-domain "robot", with this test's physical id and a key, and gets
        // back the id used for sharing.
        deviceId = cloud.registerDevice("robot", robot, "0123456789abcdef");
        friendPhone = newPhone();
        // The friend is signed up first, so the owner's sign-up comes last and its User is what
        // CacheManager keeps for the app.
        signUp(friendPhone);
        ownerPhone = newPhone();
        CacheManager.saveLoginInfo(signUp(ownerPhone));
        BindManager bind = Matrix.bindManager();
        // await turns each callback call into a blocking step; the friend is shared only after the
        // owner has bound the robot, and becomes its second user.
        await(cb -> bind.bindDevice("robot", robot, "Robo", cb));
        await(cb -> bind.shareDevice(deviceId, friendPhone, cb));
        // Launched only after binding and sharing, so the screens' first loads already see both
        // users.
        screens = start();
        activity = screens.get();
    }

    @After
    public void stopFresco() {
        // Fresco keeps static state, so shutting it down after each test lets the next test's
        // Application start from none.
        Fresco.shutDown();
    }

    @Test
    public void startsForTheRobotWithItsContactsAndUsersTabs() throws Exception {
        Fragment contacts = RobotActivityTest.shown(activity, R.id.tab2);
        assertTrue(contacts instanceof RobotTab2Fragment);
        assertTrue(contacts.getView().findViewById(R.id.et_search).isShown());
        Fragment users = RobotActivityTest.shown(activity, R.id.tab3);
        assertTrue(users instanceof RobotTab3Fragment);
        // Showing tab3 hides the contacts fragment's view, so only one tab's screen is visible at
        // a time.
        assertFalse(contacts.getView().isShown());
        // The owner's row comes first, then the friend's.
        expectRows(users.getView(), R.id.tv_phone, ownerPhone, friendPhone);
    }

    @Test
    public void addsFindsEditsAndDeletesContacts() throws Exception {
        View contacts = RobotActivityTest.shown(activity, R.id.tab2).getView();
        click(contacts.findViewById(R.id.iv_add));
        Dialog add = ShadowDialog.getLatestDialog();
        // The empty add dialog first rejects three bad forms, then takes the valid save.
        checks(add);
        save(add, "Ann", "13912345678");
        expectRows(contacts, R.id.tv_name_phone, ANN);
        // A successful save closes the dialog.
        assertFalse(add.isShowing());
        click(contacts.findViewById(R.id.iv_add));
        save(ShadowDialog.getLatestDialog(), "Bob", "13813911111");
        expectRows(contacts, R.id.tv_name_phone, ANN, BOB);

        EditText search = contacts.findViewById(R.id.et_search);
        // "139" matches only Ann's phone, because Bob's starts with 138; the empty text brings
        // both rows back.
        search.setText("139");
        expectRows(contacts, R.id.tv_name_phone, ANN);
        search.setText("");
        expectRows(contacts, R.id.tv_name_phone, ANN, BOB);

        // After the two adds, row 0 is Ann, and her edit dialog opens filled with her current
        // name.
        click(row(contacts, 0).findViewById(R.id.change));
        Dialog edit = ShadowDialog.getLatestDialog();
        assertEquals("Ann", ((TextView) edit.findViewById(R.id.et_name)).getText().toString());
        checks(edit);
        save(edit, "Ann Lee", "13912345678");
        expectRows(contacts, R.id.tv_name_phone, "Ann Lee    13912345678", BOB);
        // After the edit, row 1 is Bob, so deleting it leaves only the edited contact.
        click(row(contacts, 1).findViewById(R.id.delete));
        expectRows(contacts, R.id.tv_name_phone, "Ann Lee    13912345678");
        // Kept by the cloud: a new start of the robot's screens loads them.
        expectRows(RobotActivityTest.shown(start().get(), R.id.tab2).getView(), R.id.tv_name_phone, "Ann Lee    13912345678");
    }

    @Test
    public void listsTheAdminAndTheUserAndUnbindsTheUser() throws Exception {
        View users = RobotActivityTest.shown(activity, R.id.tab3).getView();
        // The owner's row carries the admin label; the friend's row shows the friend account's
        // name.
        expectRows(users, R.id.tv_name, "管理员", "Ann");
        expectRows(users, R.id.tv_phone, ownerPhone, friendPhone);
        View admin = row(users, 0);
        View user = row(users, 1);
        // getCreatedFromResId tells which drawable built each background: the admin picture on row
        // 0, the bind picture on row 1.
        assertEquals(R.drawable.robot_admin_pic, shadowOf(admin.findViewById(R.id.img).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.robot_bind_pic, shadowOf(user.findViewById(R.id.img).getBackground()).getCreatedFromResId());
        // Only the shared user's row offers unbind.
        assertFalse(admin.findViewById(R.id.iv_unbind).isShown());
        assertTrue(user.findViewById(R.id.iv_unbind).isShown());
        click(user.findViewById(R.id.iv_unbind));
        expectRows(users, R.id.tv_name, "管理员");
        // The unbind reached the cloud: the robot has no shared users left.
        assertTrue(cloud.sharedUsers(robot).isEmpty());
    }

    /**
     * The robot's screens are left while an unbind, an add and both lists are on their way: their
     * answers come when no screen is there to show them, and are dropped without a crash.
     */
    @Test
    public void answersThatComeAfterTheScreensHaveGoneAreDropped() throws Exception {
        // Collects any exception that ends a thread instead of letting it end the run; it is a
        // copy-on-write list because worker threads append to it.
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        // The previous default handler is kept so that the finally block can put it back.
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        // Every raymondService call blocks on this latch until countDown, which comes only after
        // both activities are destroyed.
        CountDownLatch hold = new CountDownLatch(1);
        // Counts finished calls, incremented in the finally block so an interrupted or failing
        // call still counts.
        AtomicInteger answered = new AtomicInteger();
        // Wraps the same cloud, so the held calls still get real answers once released.
        CloudStandIn.Service raymond = new RaymondService(cloud);
        try {
            View users = RobotActivityTest.shown(activity, R.id.tab3).getView();
            // Both lists load before the handler is replaced, so these first loads are not held.
            expectRows(users, R.id.tv_name, "管理员", "Ann");
            View contacts = RobotActivityTest.shown(activity, R.id.tab2).getView();
            // Replaces the raymondService handler; from here on every call waits on hold before it
            // is answered.
            cloud.addService("raymondService", (api, params, userId, subDomain) -> {
                try {
                    hold.await();
                    return raymond.handle(api, params, userId, subDomain);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                } finally {
                    answered.incrementAndGet();
                }
            });
            click(contacts.findViewById(R.id.iv_add));
            save(ShadowDialog.getLatestDialog(), "Ann", "13912345678");
            // Row 1 is the friend; this unbind joins the held calls.
            click(row(users, 1).findViewById(R.id.iv_unbind));
            // A second launch sends listContacts and listBindUser, which are held as well.
            ActivityController<RobotActivity> again = start();
            RobotActivityTest.shown(again.get(), R.id.tab3);
            // Both screens are destroyed before the release, so no live screen is left to take any
            // of the five answers.
            screens.pause().stop().destroy();
            again.pause().stop().destroy();
            hold.countDown();
            // unbind, createEaseMobAppUser then createContact, listContacts, listBindUser
            for (int i = 0; i < 500 && answered.get() < 5; i++) Thread.sleep(10);
            // The extra 300 ms lets callbacks from the last answer post to the main looper, and
            // idle then runs them, where a crash would surface.
            Thread.sleep(300);
            shadowOf(getMainLooper()).idle();
            assertEquals(5, answered.get());
            assertEquals(Collections.emptyList(), crashes);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
    }

    /**
     * RobotActivity is built from these two extras; setup takes it through create, start, resume
     * and visible.
     */
    private ActivityController<RobotActivity> start() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RobotActivity.class)
                .putExtra("physicalDeviceId", robot).putExtra("deviceId", deviceId);
        return Robolectric.buildActivity(RobotActivity.class, intent).setup();
    }

    /** Each form check of a contact dialog shows its toast and keeps the dialog open. */
    private static void checks(Dialog dialog) {
        // A name of only a space fails like an empty one; later a ten-digit phone fails the format
        // check, while the eleven-digit one passes.
        save(dialog, " ", "13912345678");
        assertEquals("请填写联系人", ShadowToast.getTextOfLatestToast());
        save(dialog, "Ann", "");
        assertEquals("请填写手机号", ShadowToast.getTextOfLatestToast());
        save(dialog, "Ann", "1391234567");
        assertEquals("手机号格式不正确", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
    }

    private static void save(Dialog dialog, String name, String phone) {
        ((EditText) dialog.findViewById(R.id.et_name)).setText(name);
        ((EditText) dialog.findViewById(R.id.et_phone)).setText(phone);
        // Both fields are set before the click, and click then drains the looper, so the toast or
        // the dismissal is already visible to the caller.
        click(dialog.findViewById(R.id.iv_save));
    }

    private static void click(View view) {
        view.performClick();
        // idle runs what the click posted; answers from cloud threads may come later, and
        // expectRows waits for those.
        shadowOf(getMainLooper()).idle();
    }

    private static View row(View screen, int position) {
        // getChildAt counts attached child views, so this matches list positions only while every
        // row is on screen.
        return ((RecyclerView) screen.findViewById(R.id.rv)).getChildAt(position);
    }

    /** Waits (up to 10 s) until the list's rows show these texts in the view textId. */
    private static void expectRows(View screen, int textId, String... expected) throws InterruptedException {
        RecyclerView list = screen.findViewById(R.id.rv);
        // Each pass runs 20 ms of looper time, reads the rows and sleeps 10 ms of real time; once
        // 10 s have passed it asserts anyway, so a failure reports the rows actually shown.
        for (long end = System.nanoTime() + 10_000_000_000L; ; Thread.sleep(10)) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
            List<String> rows = new ArrayList<>();
            for (int i = 0; i < list.getChildCount(); i++)
                rows.add(((TextView) list.getChildAt(i).findViewById(textId)).getText().toString());
            // The comparison is by order, so a missing, extra or reordered row keeps the loop
            // waiting.
            if (rows.equals(Arrays.asList(expected)) || System.nanoTime() > end) {
                assertEquals(Arrays.asList(expected), rows);
                return;
            }
        }
    }
}
