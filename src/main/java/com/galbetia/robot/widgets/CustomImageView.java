package com.galbetia.robot.widgets;

import android.content.Context;
import android.graphics.LightingColorFilter;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * Darkens its background while pressed and restores it on release.
 */
public class CustomImageView extends ImageView{


    public CustomImageView(Context context) {
        super(context);
    }

    public CustomImageView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Up and cancel both end the press; any other action leaves the filter untouched.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            int colorBurn = 0xFF000000;
            // Multiplies each channel of the background by 0x99 and adds nothing, dimming it to
            // about 60%.
            getBackground().setColorFilter(new LightingColorFilter(0xFF999999, colorBurn));
        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            getBackground().clearColorFilter();
        }
        // The down is consumed, so the rest of the gesture, its up or cancel, arrives here too.
        return true;
    }
}
