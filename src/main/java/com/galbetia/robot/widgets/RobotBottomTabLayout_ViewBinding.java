/*
 * Wires a RobotBottomTabLayout to the views under a source view and sends tab clicks to its
 * onViewClicked. The constructor resolves the four tab containers by id, saves each in the target
 * and in a local reference, and attaches a debouncing listener to each. It then resolves the four
 * icons and four labels. unbind releases all of this once: it clears the target, nulls the twelve
 * target fields, and takes the listeners off the saved containers.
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

public class RobotBottomTabLayout_ViewBinding implements Unbinder {
  private RobotBottomTabLayout target;

  /**
   * Local references to the four containers, used by unbind to remove listeners once the target's
   * fields are nulled.
   */
  private View tab0ViewRef;
  private View tab1ViewRef;
  private View tab2ViewRef;
  private View tab3ViewRef;

  @UiThread
  public RobotBottomTabLayout_ViewBinding(RobotBottomTabLayout target) {
    // With one argument, the widget is both the target and the view searched for the ids.
    this(target, target);
  }

  @UiThread
  public RobotBottomTabLayout_ViewBinding(final RobotBottomTabLayout target, View source) {
    this.target = target;

    View view;
    // Throws when source has no view with this id; the message text identifies the field and the
    // click method.
    view = Utils.findRequiredView(source, R.id.tab0, "field 'tab0' and method 'onViewClicked'");
    // Throws when the view found is not a LinearLayout.
    target.tab0 = Utils.castView(view, R.id.tab0, "field 'tab0'", LinearLayout.class);
    tab0ViewRef = view;
    // A click that arrives while an earlier click's posted re-enable is pending is ignored, so
    // rapid taps reach onViewClicked only once.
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
    // Icons and labels need only a lookup and a type check; they get no listeners.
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
    RobotBottomTabLayout target = this.target;
    // Calling unbind twice fails here instead of passing quietly.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Nulled before the fields are cleared, so any later unbind hits the check above.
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

    // The saved references are used because target.tab0 to tab3 were nulled just above.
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
