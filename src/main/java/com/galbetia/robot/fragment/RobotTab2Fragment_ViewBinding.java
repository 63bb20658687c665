/*
 * Connects RobotTab2Fragment to its layout. The constructor looks up the status bar view, the
 * search box and the list and stores them in the fragment's fields. It also routes clicks on
 * iv_back, iv_syn and iv_add to onViewClicked and keeps each clicked view so unbind can detach it.
 * unbind can run once: it clears the fields and listeners, and a second call throws
 * IllegalStateException.
 */
package com.galbetia.robot.fragment;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.galbetia.robot.R;

public class RobotTab2Fragment_ViewBinding implements Unbinder {
  private RobotTab2Fragment target;

  private View ivBackViewRef;

  private View ivSynViewRef;

  private View ivAddViewRef;

  @UiThread
  public RobotTab2Fragment_ViewBinding(final RobotTab2Fragment target, View source) {
    this.target = target;

    View view;
    // findRequiredView fails when the id is missing from source, and the quoted text names the
    // member in that error.
    target.statusBarView = Utils.findRequiredView(source, R.id.status_bar_view, "field 'statusBarView'");
    target.etSearch = Utils.findRequiredViewAsType(source, R.id.et_search, "field 'etSearch'", EditText.class);
    target.rv = Utils.findRequiredViewAsType(source, R.id.rv, "field 'rv'", RecyclerView.class);
    view = Utils.findRequiredView(source, R.id.iv_back, "method 'onViewClicked'");
    ivBackViewRef = view;
    // DebouncingOnClickListener ignores rapid repeat clicks, so a quick double tap on iv_add
    // doesn't open two dialogs.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.iv_syn, "method 'onViewClicked'");
    ivSynViewRef = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.iv_add, "method 'onViewClicked'");
    ivAddViewRef = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    RobotTab2Fragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // target is cleared before anything else, so any later unbind call hits the check above.
    this.target = null;

    target.statusBarView = null;
    target.etSearch = null;
    target.rv = null;

    ivBackViewRef.setOnClickListener(null);
    ivBackViewRef = null;
    ivSynViewRef.setOnClickListener(null);
    ivSynViewRef = null;
    ivAddViewRef.setOnClickListener(null);
    ivAddViewRef = null;
  }
}
