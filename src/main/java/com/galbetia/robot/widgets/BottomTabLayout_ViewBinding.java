/*
 * Connects a BottomTabLayout to the views of its inflated layout, routes tab clicks to it, and
 * undoes both on unbind. The constructor looks up each of the four tab containers by id and stores
 * it in the target's field and in a local reference. It then installs a debouncing click listener
 * on each container that calls onViewClicked, and fills the eight icon and label fields. unbind
 * nulls the target and every field, detaches the four listeners, and may run only once.
 */
package com.galbetia.robot.widgets;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.galbetia.robot.R;

public class BottomTabLayout_ViewBinding implements Unbinder {
  private BottomTabLayout target;

  /**
   * Kept so that unbind can detach the click listeners after the target's own fields have been
   * cleared.
   */
  private View tab0ViewRef;
  private View tab1ViewRef;
  private View tab2ViewRef;
  private View tab3ViewRef;

  @UiThread
  public BottomTabLayout_ViewBinding(BottomTabLayout target) {
    // Uses the target itself as the root in which the ids are searched.
    this(target, target);
  }

  @UiThread
  public BottomTabLayout_ViewBinding(final BottomTabLayout target, View source) {
    this.target = target;

    View view;
    // Throws if no view with this id exists under source; the text names the field and the method
    // in the error.
    view = Utils.findRequiredView(source, R.id.tab0, "field 'tab0' and method 'onViewClicked'");
    // Fails if the found view is not a LinearLayout.
    target.tab0 = Utils.castView(view, R.id.tab0, "field 'tab0'", LinearLayout.class);
    tab0ViewRef = view;
    // Clicks that arrive before the listener's posted re-enable runs are dropped, so a fast double
    // tap reaches onViewClicked once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.tab1, "field 'tab1' and method 'onViewClicked'");
    target.tab1 = Utils.castView(view, R.id.tab1, "field 'tab1'", LinearLayout.class);
    tab1ViewRef = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.tab2, "field 'tab2' and method 'onViewClicked'");
    target.tab2 = Utils.castView(view, R.id.tab2, "field 'tab2'", LinearLayout.class);
    tab2ViewRef = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.tab3, "field 'tab3' and method 'onViewClicked'");
    target.tab3 = Utils.castView(view, R.id.tab3, "field 'tab3'", LinearLayout.class);
    tab3ViewRef = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    target.tab0Img = Utils.findRequiredViewAsType(source, R.id.tab0_img, "field 'tab0Img'", ImageView.class);
    target.tab0Tv = Utils.findRequiredViewAsType(source, R.id.tab0_tv, "field 'tab0Tv'", TextView.class);
    target.tab1Img = Utils.findRequiredViewAsType(source, R.id.tab1_img, "field 'tab1Img'", ImageView.class);
    target.tab1Tv = Utils.findRequiredViewAsType(source, R.id.tab1_tv, "field 'tab1Tv'", TextView.class);
    target.tab2Img = Utils.findRequiredViewAsType(source, R.id.tab2_img, "field 'tab2Img'", ImageView.class);
    target.tab2Tv = Utils.findRequiredViewAsType(source, R.id.tab2_tv, "field 'tab2Tv'", TextView.class);
    target.tab3Img = Utils.findRequiredViewAsType(source, R.id.tab3_img, "field 'tab3Img'", ImageView.class);
    target.tab3Tv = Utils.findRequiredViewAsType(source, R.id.tab3_tv, "field 'tab3Tv'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    BottomTabLayout target = this.target;
    // A second unbind throws rather than silently succeeding.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared first, so the null check above catches any later call.
    this.target = null;

    target.tab0 = null;
    target.tab1 = null;
    target.tab2 = null;
    target.tab3 = null;
    target.tab0Img = null;
    target.tab0Tv = null;
    target.tab1Img = null;
    target.tab1Tv = null;
    target.tab2Img = null;
    target.tab2Tv = null;
    target.tab3Img = null;
    target.tab3Tv = null;

    // Listeners are removed through the saved references because target.tab0 to tab3 are already
    // null at this point.
    tab0ViewRef.setOnClickListener(null);
    tab0ViewRef = null;
    tab1ViewRef.setOnClickListener(null);
    tab1ViewRef = null;
    tab2ViewRef.setOnClickListener(null);
    tab2ViewRef = null;
    tab3ViewRef.setOnClickListener(null);
    tab3ViewRef = null;
  }
}
