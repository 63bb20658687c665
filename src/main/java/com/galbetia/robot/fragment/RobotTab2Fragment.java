/*
 * Shows the contacts of one device and lets the user filter, add, edit and delete them.
 * getContacts fetches the list on a background thread through UDSAPI and hands it to the adapter
 * on the UI thread, keeping the full result in mData so the search box can filter it by phone
 * prefix. The add and edit dialogs check the name and phone, send their request, then reload the
 * list through getContacts and dismiss the dialog held in the shared dialog field; each row's
 * delete button also reloads the list on success. Create the fragment with newInstance, because
 * every request reads physicalDeviceId from the arguments.
 */
package com.galbetia.robot.fragment;

import galbetia.matrix.MatrixError;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.OnClick;

import com.galbetia.robot.R;
import com.galbetia.robot.base.BaseFragment;
import com.galbetia.robot.network.bean.ContactResult;
import com.galbetia.robot.network.bean.CreateContactResult;
import com.galbetia.robot.network.bean.EaseMobAppUserResult;
import com.galbetia.robot.uds.UDSAPI;
import com.galbetia.robot.utils.CacheManager;
import com.blankj.utilcode.util.RegexUtils;
import com.blankj.utilcode.util.ScreenUtils;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.gyf.barlibrary.ImmersionBar;

import java.util.ArrayList;
import java.util.List;

import me.yokeyword.fragmentation.SupportFragment;

public class RobotTab2Fragment extends BaseFragment {

    @BindView(R.id.status_bar_view)
    View statusBarView;
    @BindView(R.id.et_search)
    EditText etSearch;
    @BindView(R.id.rv)
    RecyclerView rv;
    private ImmersionBar mImmersionBar;
    /**
     * Initial backing list for the adapter; it starts empty, so the RecyclerView shows no rows
     * until getContacts replaces the data.
     */
    private List<ContactResult.DataBean> mList=new ArrayList<>();
    private Adapter mAdapter;
    /**
     * Shared by initAddDialog and initChangeDialog; each assigns a new Dialog here, and their save
     * and cancel handlers dismiss whatever dialog this field holds when they run.
     */
    private Dialog dialog;
    /**
     * Last full list from the server, kept unfiltered so each search starts from all contacts and
     * not from the adapter's already filtered rows; stays null until the first load succeeds.
     */
    private List<ContactResult.DataBean> mData;

    /**
     * Stores the device id under the key physicalDeviceId, which getContacts and the create,
     * update and delete requests all read back through getArguments.
     */
    public static SupportFragment newInstance(String physicalDeviceId) {
        Bundle bundle = new Bundle();
        bundle.putString("physicalDeviceId",  physicalDeviceId);
        RobotTab2Fragment fragment = new RobotTab2Fragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Sets up the status bar, the list and the adapter, starts the first load, then attaches the
     * search filter. The adapter must exist before getContacts runs, because the load's UI-thread
     * callback calls replaceData on it.
     */
    @Override
    public void initView() {
        mImmersionBar = ImmersionBar.with(this);
        mImmersionBar.init();
        mImmersionBar.statusBarView(statusBarView).statusBarDarkFont(true, 0.2f).keyboardEnable(false).init();
        mAdapter = new Adapter(R.layout.item_contacts,mList);
        rv.setLayoutManager(new LinearLayoutManager(getActivity()));
        rv.setAdapter(mAdapter);
        getContacts();
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            // Re-filters on every edit. For example, with phones 13800001111 and 13900002222 in
            // mData, typing 138 keeps only the first, and typing 139 keeps only the second.
            @Override
            public void afterTextChanged(Editable s) {
                // Contacts not loaded yet
                if (mData == null) {
                    return;
                }
                // A new list is built on each pass, so filtering never changes mData itself.
                List<ContactResult.DataBean> list=new ArrayList<ContactResult.DataBean>();
                for (int i=0;i<mData.size();i++){
                    String phone=mData.get(i).getPhone();
                    // Only the phone is matched, as a prefix test on the whole typed text; names
                    // are not searched.
                    if (phone.startsWith(s.toString())){
                        list.add(mData.get(i));
                    }
                }
                // The filtered rows replace the adapter contents, while mData still holds the full
                // set for the next keystroke.
                mAdapter.replaceData(list);

            }
        });
    }

    /**
     * Loads this device's contacts on a new thread and publishes them on the UI thread. It runs at
     * start and again after each successful add, edit or delete, so the list always comes from the
     * server rather than from local changes.
     */
    private void getContacts() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                new UDSAPI<>(ContactResult.class).apiName("listContacts")
                        .addParam("physicalId", getArguments().getString("physicalDeviceId"))
                        .execute(new UDSAPI.CallBack<ContactResult>() {
                            @Override
                            public void success(final ContactResult result) {
                                // The callback may run off the main thread, so the adapter is
                                // touched only inside runOnUiThread. If the fragment has been
                                // detached, the result is dropped.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // mData is set on the UI thread, the same thread that
                                        // reads it in afterTextChanged.
                                        mData = result.getData();
                                        // The full list is shown even if the search box still
                                        // holds text; the filter applies again only on the next
                                        // edit.
                                        mAdapter.replaceData(mData);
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

    @OnClick({R.id.iv_back, R.id.iv_syn, R.id.iv_add})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.iv_back:
                break;
            case R.id.iv_syn:
                break;
            // Each click builds and shows a new add dialog.
            case R.id.iv_add:
                initAddDialog();
                break;
        }
    }

    /**
     * Builds and shows the add-contact dialog. On save it checks the input, then chains two
     * requests: createEaseMobAppUser for the logged-in user, whose returned easeModId is sent as
     * easeMobId to createContact. Cancel or a failure in either request dismisses the dialog;
     * success reloads the list and then dismisses it.
     */
    private void initAddDialog() {
        dialog=new Dialog(getActivity(),R.style.transparentFrameWindowStyle);
        View view=LayoutInflater.from(getActivity()).inflate(R.layout.dialog_addcontacts,null);
        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(true);
        Window window=dialog.getWindow();
        WindowManager.LayoutParams params=window.getAttributes();
        // Width is three quarters of the screen width in integer arithmetic; for example, a
        // 1080-pixel screen gives 1080*3/4 = 810.
        params.width= ScreenUtils.getScreenWidth()*3/4;
        params.height= ViewGroup.LayoutParams.WRAP_CONTENT;
        window.setAttributes(params);
        dialog.show();
        final EditText et_name=view.findViewById(R.id.et_name);
        final EditText et_phone=view.findViewById(R.id.et_phone);
        ImageView cancelView=view.findViewById(R.id.iv_cancel);
        ImageView saveView=view.findViewById(R.id.iv_save);
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        saveView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Input is trimmed before the checks, so a name made only of spaces counts as
                // empty.
                final String name=et_name.getText().toString().trim();
                final String phone=et_phone.getText().toString().trim();
                // The checks run in order and stop at the first failure: empty name, then empty
                // phone, then RegexUtils.isMobileSimple. The dialog stays open, so the user can
                // correct the entry.
                if (TextUtils.isEmpty(name)){
                    showToast("请填写联系人");
                    return;
                }if (TextUtils.isEmpty(phone)){
                    showToast("请填写手机号");
                    return;
                }if (!RegexUtils.isMobileSimple(phone)){
                    showToast("手机号格式不正确");
                    return;
                }
                // The network work runs on a new thread, and every UI change in the callbacks is
                // posted back with runOnUiThread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Step one registers the logged-in user with createEaseMobAppUser. Its
                        // result supplies the easeMobId that createContact sends, so the two calls
                        // must stay in this order.
                        new UDSAPI<>( EaseMobAppUserResult.class).apiName("createEaseMobAppUser")
                                .addParam("userId", "" + CacheManager.getLoginInfo().userId )
                                .execute(new UDSAPI.CallBack<EaseMobAppUserResult>() {
                                    @Override
                                    public void success(EaseMobAppUserResult result) {
                                        final String easeModId = result.getEaseModId();
                                        Log.e("EaseMobAppUserResult",easeModId);
                                    // The second request starts inside the first one's success
                                    // callback. id carries the logged-in user's id, not a contact
                                    // id, and contactType is sent as 0.
                                    new UDSAPI<>(CreateContactResult.class).apiName("createContact").addParam("physicalId", getArguments().getString("physicalDeviceId") )
                                            .addParam("id",  ""+CacheManager.getLoginInfo().userId).addParam("name", name)
                                            .addParam("phone", phone).addParam("contactType", "0").addParam("easeMobId", easeModId )
                                            .execute(new UDSAPI.CallBack<CreateContactResult>() {
                                                @Override
                                                public void success(CreateContactResult result) {
                                                    // On the UI thread the list is reloaded and the
                                                    // dialog dismissed; getContacts starts its own
                                                    // background thread.
                                                    runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            getContacts();
                                                            dialog.dismiss();
                                                        }
                                                    });

                                                }

                                                @Override
                                                public void error(MatrixError error) {
                                                    runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            showToast("添加失败");
                                                            dialog.dismiss();
                                                        }
                                                    });
                                                }
                                            });
                                    }

                                    // If creating the EaseMob user fails, the add fails as a
                                    // whole.
                                    @Override
                                    public void error(MatrixError error) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                showToast("添加失败");
                                                dialog.dismiss();
                                            }
                                        });
                                    }
                                });
                    }
                }).start();

            }
        });

    }

    /**
     * Uses the same layout size and checks as the add dialog, but the fields are prefilled with
     * the row's values, and saving sends one updateContact request that names the entry by
     * contactId. There is no EaseMob step, so this request sends no easeMobId.
     */
    private void initChangeDialog(final  String contactId, final String name, final String phone) {
        dialog=new Dialog(getActivity(),R.style.transparentFrameWindowStyle);
        View view=LayoutInflater.from(getActivity()).inflate(R.layout.dialog_changecontacts,null);
        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(true);
        Window window=dialog.getWindow();
        WindowManager.LayoutParams params=window.getAttributes();
        params.width= ScreenUtils.getScreenWidth()*3/4;
        params.height= ViewGroup.LayoutParams.WRAP_CONTENT;
        window.setAttributes(params);
        dialog.show();
         final EditText et_name=view.findViewById(R.id.et_name);
         final EditText et_phone=view.findViewById(R.id.et_phone);

        et_name.setText(name);
        et_phone.setText(phone);
          ImageView cancelView=view.findViewById(R.id.iv_cancel);
         ImageView saveView=view.findViewById(R.id.iv_save);
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        saveView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // These locals shadow the name and phone parameters, so the request sends what the
                // user typed, not the values the dialog opened with.
                final String name=et_name.getText().toString().trim();
                final String phone=et_phone.getText().toString().trim();
                if (TextUtils.isEmpty(name)){
                    showToast("请填写联系人");
                    return;
                }if (TextUtils.isEmpty(phone)){
                    showToast("请填写手机号");
                    return;
                }if (!RegexUtils.isMobileSimple(phone)){
                    showToast("手机号格式不正确");
                    return;
                }
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // CreateContactResult is the response type for the update too. On success
                        // the list reloads and the dialog closes; on failure a toast is shown and
                        // the dialog closes.
                        new UDSAPI<>(CreateContactResult.class).apiName("updateContact").
                                addParam("physicalId", getArguments().getString("physicalDeviceId") ).addParam("id",  ""+CacheManager.getLoginInfo().userId)
                                .addParam("contactId", contactId).addParam("name", name).addParam("phone", phone).addParam("contactType", "0")
                                .execute(new UDSAPI.CallBack<CreateContactResult>() {
                                    @Override
                                    public void success(CreateContactResult result) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                getContacts();
                                                dialog.dismiss();
                                            }
                                        });
                                    }

                                    @Override
                                    public void error(MatrixError error) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                showToast("修改失败");
                                                dialog.dismiss();
                                            }
                                        });
                                    }
                                });
                    }
                }).start();

            }
        });

    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_robottab2;
    }

    /**
     * Binds each contact to item_contacts as the name and phone separated by four spaces, and
     * wires the row's change and delete buttons. The layout id given to the constructor is passed
     * through unchanged.
     */
    class Adapter extends BaseQuickAdapter<ContactResult.DataBean, BaseViewHolder> {

        public Adapter(int item_contacts, @Nullable List<ContactResult.DataBean> list) {
            super(item_contacts, list);
        }

        @Override
        protected void convert(BaseViewHolder helper, final ContactResult.DataBean item) {
           helper.setText(R.id.tv_name_phone, item.getName()+ "    "+item.getPhone()
           );
           // Listeners are set again on every bind, replacing the one left by a recycled row, so
           // each button acts on the item now shown.
           helper.getView(R.id.change).setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View v) {
                   initChangeDialog(item.getContactId(), item.getName(), item.getPhone());
               }
           });
            // Deletes at once, with no confirmation step. Success reloads the list from the
            // server; failure only shows a toast, and the row stays in place.
            helper.getView(R.id.delete).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            new UDSAPI<>(ContactResult.class).apiName("deleteContact").addParam("physicalId", getArguments().getString("physicalDeviceId") )
                                    .addParam("contactId", item.getContactId())
                                    .execute(new UDSAPI.CallBack<ContactResult>() {
                                @Override
                                public void success(ContactResult result) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            getContacts();
                                        }
                                    });

                                }

                                @Override
                                public void error(MatrixError error) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            showToast("删除失败");
                                        }
                                    });
                                }
                            });
                        }
                    }).start();

                }
            });
        }
    }
}
