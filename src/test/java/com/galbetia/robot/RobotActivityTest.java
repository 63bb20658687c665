/*
 * Robolectric test that builds RobotActivity with a robot's id extras and clicks its tabs through
 * shown, which runs the main looper and checks that at most one fragment is visible. Tabs 0 and 1
 * show no fragment, while tabs 3 and 2 show their fragment types with the extras passed on as
 * arguments.
 */
package com.galbetia.robot;

import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.content.Intent;

import com.galbetia.robot.fragment.RobotTab2Fragment;
import com.galbetia.robot.fragment.RobotTab3Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The launcher Activity of one robot shows its tab bar, and tabs 2 and 3
 * show their screens for the robot named in the Intent. (The screens' cloud calls fail here.)
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RobotActivityTest {

    @Test
    public void startsWithTheTabBarAndShowsEachTabsScreen() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RobotActivity.class)
                .putExtra("physicalDeviceId", "robot-1").putExtra("deviceId", 7L);
        // setup() runs create, start and resume and makes the window visible, which isShown needs
        // in order to be true.
        Activity activity = Robolectric.buildActivity(RobotActivity.class, intent).setup().get();
        assertTrue(activity.findViewById(R.id.bottom_tab).isShown());
        assertNull(shown(activity, R.id.tab0));

        Fragment users = shown(activity, R.id.tab3);
        assertTrue(users instanceof RobotTab3Fragment);
        assertEquals("robot-1", users.getArguments().getString("physicalDeviceId"));
        // The Intent carries deviceId as the long 7, but the fragment's arguments hold it as the
        // string "7".
        assertEquals("7", users.getArguments().getString("deviceId"));
        Fragment contacts = shown(activity, R.id.tab2);
        assertTrue(contacts instanceof RobotTab2Fragment);
        // Also checks that tab 2's view is on screen, not only that its fragment is unhidden.
        assertTrue(contacts.getView().isShown());
        assertEquals("robot-1", contacts.getArguments().getString("physicalDeviceId"));
        assertNull(shown(activity, R.id.tab1));
    }

    /** Clicks a tab and answers the one screen then shown, or null. */
    static Fragment shown(Activity activity, int tab) {
        activity.findViewById(tab).performClick();
        // A click posts work such as fragment transactions to the main looper; idling runs that
        // work before the fragments are inspected.
        shadowOf(getMainLooper()).idle();
        Fragment shown = null;
        for (Fragment f : activity.getFragmentManager().getFragments()) {
            if (!f.isHidden()) {
                // Fails as soon as a second visible fragment is found.
                assertNull(shown);
                shown = f;
            }
        }
        return shown;
    }
}
