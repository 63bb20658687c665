/*
 * Puts each custom widget into a bare Activity and checks how it behaves: two four-tab bottom
 * bars, an image view that dims while pressed, and a chronometer. Both bars go through switchTabs
 * and assertSelected, each with its own plain and selected drawables and its highlight colour.
 * Icons are compared by source resource and labels by text colour. Listener calls are recorded in
 * reports as "new<old".
 */
package com.galbetia.robot.widgets;

import android.app.Activity;
import android.app.Application;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galbetia.robot.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Both tab bars switch and report; CustomImageView dims while pressed; MyChronometer
 * ticks while its window is hidden.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WidgetsTest {
    /**
     * These three arrays are indexed by tab number, giving the clickable tab, its icon and its
     * label; both bar layouts use the same ids.
     */
    private static final int[] TABS = {R.id.tab0, R.id.tab1, R.id.tab2, R.id.tab3};
    private static final int[] IMGS = {R.id.tab0_img, R.id.tab1_img, R.id.tab2_img, R.id.tab3_img};
    private static final int[] TVS = {R.id.tab0_tv, R.id.tab1_tv, R.id.tab2_tv, R.id.tab3_tv};
    /**
     * A fresh Activity and an empty report list for each test, since JUnit creates one instance
     * per test.
     */
    private final Activity activity = Robolectric.setupActivity(Activity.class);
    private final List<String> reports = new ArrayList<>();

    @Test
    public void bottomTabLayoutSwitchesAndReports() {
        BottomTabLayout bar = new BottomTabLayout(activity);
        bar.setTabSelectListener((n, o) -> reports.add(n + "<" + o));
        switchTabs(bar, new int[]{R.drawable.main_tab0, R.drawable.main_tab1, R.drawable.main_tab2,
                R.drawable.main_tab3}, new int[]{R.drawable.main_tab0_selected, R.drawable.main_tab1_selected,
                R.drawable.main_tab2_selected, R.drawable.main_tab3_selected}, 0xFFC09864);
    }

    @Test
    public void robotBottomTabLayoutSwitchesAndReports() {
        RobotBottomTabLayout bar = new RobotBottomTabLayout(activity);
        bar.setTabSelectListener((n, o) -> reports.add(n + "<" + o));
        switchTabs(bar, new int[]{R.drawable.robot_tab0, R.drawable.robot_tab1, R.drawable.robot_tab2,
                R.drawable.robot_tab3}, new int[]{R.drawable.robot_tab0_selected, R.drawable.robot_tab1_selected,
                R.drawable.robot_tab2_selected, R.drawable.robot_tab3_selected}, 0xFF00A2E9);
    }

    /**
     * Tab 0 starts selected without a report; each switch reports (new, old) once and leaves
     * exactly one tab selected; clicking the current tab again reports nothing.
     */
    private void switchTabs(View bar, int[] plain, int[] selected, int colour) {
        activity.setContentView(bar);
        shadowOf(getMainLooper()).idle();
        assertSelected(bar, 0, plain, selected, colour);
        // The second click on tab 2 is a repeat, so four clicks give three reports, the first
        // being "2<0".
        for (int tab : new int[]{2, 2, 3, 0}) {
            bar.findViewById(TABS[tab]).performClick();
            shadowOf(getMainLooper()).idle();
            assertSelected(bar, tab, plain, selected, colour);
        }
        assertEquals(Arrays.asList("2<0", "3<2", "0<3"), reports);
    }

    private static void assertSelected(View bar, int tab, int[] plain, int[] selected, int colour) {
        for (int i = 0; i < 4; i++) {
            ImageView img = bar.findViewById(IMGS[i]);
            TextView tv = bar.findViewById(TVS[i]);
            // getCreatedFromResId names the resource the icon was built from: the selected
            // drawable for the chosen tab, the plain one for the others.
            assertEquals(i == tab ? selected[i] : plain[i], shadowOf(img.getDrawable()).getCreatedFromResId());
            // Unselected labels are grey 0xFF999999; the selected label takes the bar's own
            // colour.
            assertEquals(i == tab ? colour : 0xFF999999, tv.getCurrentTextColor());
        }
    }

    @Test
    public void customImageViewDimsItsBackgroundWhilePressed() {
        CustomImageView view = new CustomImageView(activity);
        view.setBackground(new ColorDrawable(Color.WHITE));
        activity.setContentView(view);
        shadowOf(getMainLooper()).idle();
        // The window location lets the touch land one pixel inside the view's corner, not on its
        // edge.
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // Through the window, as a finger's touches arrive: a released or a cancelled press.
        for (int end : new int[]{MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL}) {
            // Dispatched from the root view, so the touch goes through normal window dispatch to
            // the view.
            view.getRootView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, at[0] + 1, at[1] + 1, 0));
            // While the press lasts, a lighting filter multiplies the background by 0xFF999999 and
            // dims it.
            assertEquals(0xFF999999, ((LightingColorFilter) view.getBackground().getColorFilter()).getColorMultiply());
            view.getRootView().dispatchTouchEvent(MotionEvent.obtain(0, 0, end, at[0] + 1, at[1] + 1, 0));
            // Release and cancel both clear the filter, and the loop checks each ending.
            assertNull(view.getBackground().getColorFilter());
        }
    }

    @Test
    public void myChronometerTicksWhileItsWindowIsHidden() {
        MyChronometer chronometer = new MyChronometer(activity);
        activity.setContentView(chronometer);
        // The base is the looper clock's current time, so after 3 s of looper time the text reads
        // 00:03.
        chronometer.setBase(SystemClock.elapsedRealtime());
        chronometer.start();
        // Hiding the window would stop a plain Chronometer's updates; the text still reaching
        // 00:03 shows MyChronometer keeps ticking.
        chronometer.dispatchWindowVisibilityChanged(View.GONE);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("00:03", chronometer.getText().toString());
    }
}
