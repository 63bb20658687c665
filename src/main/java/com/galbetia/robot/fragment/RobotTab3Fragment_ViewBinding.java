package com.galbetia.robot.fragment;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.galbetia.robot.R;

/**
 * Wires the bound views of RobotTab3Fragment. unbind clears them, and it may run only once.
 */
public class RobotTab3Fragment_ViewBinding implements Unbinder {
  /**
   * Null once unbind has run. A second unbind sees it and throws.
   */
  private RobotTab3Fragment target;

  @UiThread
  public RobotTab3Fragment_ViewBinding(RobotTab3Fragment target, View source) {
    this.target = target;

    // findRequiredView throws when the layout has no such id. The string names the field in that
    // error.
    target.statusBarView = Utils.findRequiredView(source, R.id.status_bar_view, "field 'statusBarView'");
    target.rv = Utils.findRequiredViewAsType(source, R.id.rv, "field 'rv'", RecyclerView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    // The field is cleared before the views, so any later unbind fails at the check above.
    RobotTab3Fragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.statusBarView = null;
    target.rv = null;
  }
}
