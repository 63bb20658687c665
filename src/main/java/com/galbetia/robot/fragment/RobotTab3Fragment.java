/*
 * Lists the users bound to one device and lets ordinary users be unbound. getBindUserList fetches
 * the list on a background thread from onLazyInitView, not from initView, and hands it to the
 * adapter on the UI thread. Rows with userType 1 appear as the administrator with no unbind
 * button. Rows with userType 0 show the user's name and an unbind button, and a successful unbind
 * reloads the list. newInstance stores both ids as strings in the arguments, and the requests read
 * physicalDeviceId from there.
 */
package com.galbetia.robot.fragment;

import galbetia.matrix.MatrixError;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.BindView;

import com.galbetia.robot.R;
import com.galbetia.robot.base.BaseFragment;
import com.galbetia.robot.network.bean.BindUserResult;
import com.galbetia.robot.uds.UDSAPI;
import com.galbetia.robot.utils.CacheManager;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.gyf.barlibrary.ImmersionBar;

import java.util.ArrayList;
import java.util.List;

import me.yokeyword.fragmentation.SupportFragment;

public class RobotTab3Fragment extends BaseFragment {
    @BindView(R.id.status_bar_view)
    View statusBarView;
    @BindView(R.id.rv)
    RecyclerView rv;
    private Adapter mAdapter;
    private ImmersionBar mImmersionBar;
    private List<BindUserResult.DataBean> mList = new ArrayList<>();

    /**
     * deviceId is stored as a decimal string; for example, 42 becomes "42".
     */
    public static SupportFragment newInstance(long deviceId, String physicalDeviceId) {
        Bundle bundle = new Bundle();
        bundle.putString("deviceId", "" + deviceId);
        bundle.putString("physicalDeviceId", physicalDeviceId);
        RobotTab3Fragment fragment = new RobotTab3Fragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * The adapter starts over the empty mList, so rows appear only after getBindUserList replaces
     * its data.
     */
    @Override
    public void initView() {
        mImmersionBar = ImmersionBar.with(this);
        mImmersionBar.init();
        mImmersionBar.statusBarView(statusBarView).statusBarDarkFont(true, 0.2f).keyboardEnable(false).init();
        rv.setLayoutManager(new LinearLayoutManager(getActivity()));
        mAdapter = new Adapter(mList);
        rv.setAdapter(mAdapter);
    }

    /**
     * Starts the first load here. mAdapter must already be set, because the load's callback calls
     * replaceData on it.
     */
    @Override
    public void onLazyInitView(@Nullable Bundle savedInstanceState) {
        super.onLazyInitView(savedInstanceState);
        getBindUserList();
    }

    /**
     * Fetches the bound users on a new thread and passes result.getData() to the adapter on the UI
     * thread. It runs again after each successful unbind.
     */
    private void getBindUserList() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                new UDSAPI<>(BindUserResult.class).apiName("listBindUser").addParam("physicalId", getArguments().getString("physicalDeviceId"))
                        .addParam("deviceId", getArguments().getString("physicalDeviceId"))
                        .execute(new UDSAPI.CallBack<BindUserResult>() {
                            @Override
                            public void success(final BindUserResult result) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mAdapter.replaceData(result.getData());
                                    }
                                });
                            }

                            @Override
                            public void error(MatrixError error) {

                            }
                        });
            }
        }).start();
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_robottab3;
    }

    /**
     * Renders each bound user with the item_bind layout, which the constructor fixes.
     */
    class Adapter extends BaseQuickAdapter<BindUserResult.DataBean, BaseViewHolder> {

        public Adapter(@Nullable List<BindUserResult.DataBean> list) {
            super(R.layout.item_bind, list);
        }

        @Override
        protected void convert(BaseViewHolder helper, final BindUserResult.DataBean item) {
            helper.setText(R.id.tv_phone, item.getPhone());
            // userType 1 marks the administrator: a fixed label and picture, with the unbind
            // button hidden so that row offers no unbind.
            if (item.getUserType() == 1) {
                helper.setText(R.id.tv_name, "管理员");
                helper.setBackgroundRes(R.id.img, R.drawable.robot_admin_pic);
                helper.setVisible(R.id.iv_unbind, false);

            } else if (item.getUserType() == 0) {
                helper.setText(R.id.tv_name, item.getName());
                helper.setBackgroundRes(R.id.img, R.drawable.robot_bind_pic);
                helper.setVisible(R.id.iv_unbind, true);
                helper.getView(R.id.iv_unbind).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // Unbinds this row's user by id, sending userType 1 and the
                                // logged-in user as ownerId. On success the list reloads from the
                                // server on the UI thread.
                                new UDSAPI<>(BindUserResult.class).apiName("unbindDevice").addParam("physicalId", getArguments().getString("physicalDeviceId"))
                                        .addParam("userId", "" + item.getId())
                                        .addParam("userType", "1").addParam("ownerId", "" + CacheManager.getLoginInfo().userId).execute(new UDSAPI.CallBack<BindUserResult>() {
                                    @Override
                                    public void success(BindUserResult result) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                getBindUserList();
                                            }
                                        });

                                    }

                                    @Override
                                    public void error(MatrixError error) {
                                    }
                                });
                            }
                        }).start();
                    }
                });

            }
        }
    }
}
