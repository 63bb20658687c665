/*
 * Builds a four-tab bottom bar from the robot tab layout, keeps one tab highlighted, and reports
 * changes of selection to one listener. init inflates and binds the twelve tab views, then clicks
 * tab 0 so it starts highlighted. Each tab click reaches onViewClicked. That method resets all
 * tabs to their plain icons and #999999 text, gives the clicked tab its selected icon and #00a2e9
 * text, and hands its index to setListener. setListener notifies only when the index differs from
 * mCurrentPosition, and then stores it.
 */
package com.galbetia.robot.widgets;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.galbetia.robot.R;

public class RobotBottomTabLayout extends FrameLayout {


    @BindView(R.id.tab0_img)
    ImageView tab0Img;
    @BindView(R.id.tab0_tv)
    TextView tab0Tv;
    @BindView(R.id.tab0)
    LinearLayout tab0;
    @BindView(R.id.tab1_img)
    ImageView tab1Img;
    @BindView(R.id.tab1_tv)
    TextView tab1Tv;
    @BindView(R.id.tab1)
    LinearLayout tab1;
    @BindView(R.id.tab2_img)
    ImageView tab2Img;
    @BindView(R.id.tab2_tv)
    TextView tab2Tv;
    @BindView(R.id.tab2)
    LinearLayout tab2;
    @BindView(R.id.tab3_img)
    ImageView tab3Img;
    @BindView(R.id.tab3_tv)
    TextView tab3Tv;
    @BindView(R.id.tab3)
    LinearLayout tab3;

    private TabSelectedListener tabSelectedListener;
    private View view;
    /**
     * Selected tab index, 0 to 3; the default 0 lines up with the click in init.
     */
    private int mCurrentPosition;

    public RobotBottomTabLayout(Context context) {
        super(context);
        init(context);
    }

    public RobotBottomTabLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public RobotBottomTabLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        // No parent is passed, so addView below supplies the layout params: full width, and the
        // height of the content.
        view = LayoutInflater.from(context).inflate(R.layout.layout_robot_bottomtab, null);
        // Must run before performClick, since it assigns tab0 and installs the click handlers.
        ButterKnife.bind(this, view);
        addView(view, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // Paints tab 0 through the normal click path; because mCurrentPosition is already 0 and no
        // listener has been set, setListener returns without a callback.
        tab0.performClick();

    }


    public void setTabSelectListener(TabSelectedListener listener) {
        this.tabSelectedListener = listener;
    }

    public interface TabSelectedListener {
        /**
         * Called when a tab enters the selected state.
         *
         * @param newPosition The position of the tab that was selected
         * @param oldPosition The position of the previous tab
         */
        void onSelected(int newPosition, int oldPosition);
    }

    @OnClick({R.id.tab0, R.id.tab1, R.id.tab2, R.id.tab3})
    public void onViewClicked(View view) {
        // Resetting all tabs first leaves exactly the clicked tab highlighted.
        clearStatus();
        switch (view.getId()) {
            case R.id.tab0:
                tab0Img.setImageResource(R.drawable.robot_tab0_selected);
                tab0Tv.setTextColor(Color.parseColor("#00a2e9"));
                setListener(0);
                break;
            case R.id.tab1:
                tab1Img.setImageResource(R.drawable.robot_tab1_selected);
                tab1Tv.setTextColor(Color.parseColor("#00a2e9"));
                setListener(1);
                break;
            case R.id.tab2:
                tab2Img.setImageResource(R.drawable.robot_tab2_selected);
                tab2Tv.setTextColor(Color.parseColor("#00a2e9"));
                setListener(2);
                break;
            case R.id.tab3:
                tab3Img.setImageResource(R.drawable.robot_tab3_selected);
                tab3Tv.setTextColor(Color.parseColor("#00a2e9"));
                setListener(3);
                break;
        }
    }

    private void setListener(int position) {
        // A repeat click on the selected tab only repaints it; moving from 1 to 3 calls
        // onSelected(3, 1) before mCurrentPosition becomes 3.
        if (mCurrentPosition == position) {
            return;
        }
        // The stored position follows every click, with or without a listener.
        if (tabSelectedListener != null) {
            tabSelectedListener.onSelected(position, mCurrentPosition);
        }
        mCurrentPosition = position;
    }

    /**
     * Restores the plain icon and #999999 text on all four tabs; onViewClicked relies on this
     * before it highlights one tab.
     */
    private void clearStatus() {
        tab0Img.setImageResource(R.drawable.robot_tab0);
        tab0Tv.setTextColor(Color.parseColor("#999999"));
        tab1Img.setImageResource(R.drawable.robot_tab1);
        tab1Tv.setTextColor(Color.parseColor("#999999"));
        tab2Img.setImageResource(R.drawable.robot_tab2);
        tab2Tv.setTextColor(Color.parseColor("#999999"));
        tab3Img.setImageResource(R.drawable.robot_tab3);
        tab3Tv.setTextColor(Color.parseColor("#999999"));
    }
}
