package com.galbetia.robot;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;

import com.galbetia.robot.fragment.RobotTab2Fragment;
import com.galbetia.robot.fragment.RobotTab3Fragment;
import com.galbetia.robot.widgets.RobotBottomTabLayout;

/**
 * The screens of one robot, named by the Intent extras "physicalDeviceId" (String) and "deviceId"
 * (long), under its bottom tab bar. Tab 2 shows the contacts, tab 3 the bound users; tabs 0 and 1
 * have no screen yet. The screens are added hidden at start and then shown or hidden, so each
 * screen's lazy load runs when its tab is first shown.
 */
public class RobotActivity extends Activity {
    /**
     * Indexed by tab position 0 to 3. A null slot is a tab with no screen, and showTab skips it.
     */
    private final Fragment[] tabs = new Fragment[4];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Screens are built afresh rather than restored, so they always match the tab bar, which
        // starts at tab 0.
        super.onCreate(null);
        setContentView(R.layout.activity_robot);
        String physicalDeviceId = getIntent().getStringExtra("physicalDeviceId");
        // 0 when the Intent has no "deviceId" extra.
        long deviceId = getIntent().getLongExtra("deviceId", 0);
        tabs[2] = RobotTab2Fragment.newInstance(physicalDeviceId);
        tabs[3] = RobotTab3Fragment.newInstance(deviceId, physicalDeviceId);
        // Both screens are added and hidden in one commit, so none shows until a tab is selected.
        getFragmentManager().beginTransaction()
                .add(R.id.fl_container, tabs[2]).hide(tabs[2])
                .add(R.id.fl_container, tabs[3]).hide(tabs[3])
                .commit();
        RobotBottomTabLayout tabLayout = findViewById(R.id.bottom_tab);
        tabLayout.setTabSelectListener(new RobotBottomTabLayout.TabSelectedListener() {
            @Override
            public void onSelected(int newPosition, int oldPosition) {
                showTab(newPosition);
            }
        });
    }

    /**
     * Shows the screen of the given tab, if it has one, and hides the others.
     */
    private void showTab(int position) {
        // One commit for all show and hide steps, so the screens switch together.
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        for (int i = 0; i < tabs.length; i++) {
            if (tabs[i] == null) {
                continue;
            }
            // A position with no screen, such as 0 or 1, leaves every screen hidden.
            if (i == position) {
                transaction.show(tabs[i]);
            } else {
                transaction.hide(tabs[i]);
            }
        }
        transaction.commit();
    }
}
