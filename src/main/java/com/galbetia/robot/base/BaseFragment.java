package com.galbetia.robot.base;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.galbetia.robot.utils.ToastUtils;

import me.yokeyword.fragmentation.SupportFragment;

/**
 * Base of the robot's screens: inflates getLayoutId(), binds its views with ButterKnife, then calls
 * initView. The bindings are cleared when the view goes.
 */
public abstract class BaseFragment extends SupportFragment {
    /**
     * Set in each onCreateView and used once in the matching onDestroyView.
     */
    private Unbinder unbinder;

    public abstract int getLayoutId();

    /**
     * Runs once the views are bound, before the view is handed to the fragment manager.
     */
    public abstract void initView();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the view itself; attaching
        // here as well would add it twice.
        View view = inflater.inflate(getLayoutId(), container, false);
        // The views are bound before initView, so initView can use the bound fields.
        unbinder = ButterKnife.bind(this, view);
        initView();
        return view;
    }

    /**
     * Runs action on the UI thread while this screen is in its Activity; the answer of a request
     * that comes after the screen has left is dropped.
     */
    protected void runOnUiThread(Runnable action) {
        Activity activity = getActivity();
        // getActivity() is null once the screen is detached, and the action is then dropped.
        if (activity != null) {
            activity.runOnUiThread(action);
        }
    }

    public void showToast(String msg) {
        ToastUtils.getInstance(getActivity()).showShortToast(msg);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the bound fields so the destroyed views are not kept. The binding throws on a
        // second unbind.
        unbinder.unbind();
    }
}
