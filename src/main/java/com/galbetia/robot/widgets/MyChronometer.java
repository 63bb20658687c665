/*
 * Acts as a Chronometer that always reports its window as visible to the base class, whatever
 * visibility it is given.
 */
package com.galbetia.robot.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Chronometer;

public class MyChronometer extends Chronometer {
    public MyChronometer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public MyChronometer(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public MyChronometer(Context context) {
        super(context);
    }


    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        // The real visibility value is ignored here.
        super.onWindowVisibilityChanged(VISIBLE);
    }
}
