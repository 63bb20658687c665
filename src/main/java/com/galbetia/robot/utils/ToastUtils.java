/*
 * Keeps one Toast for the whole process, created on the first getInstance call, and reuses it for
 * every message, so new text updates the same toast instead of stacking new ones. The two private
 * helpers size and pad a TextView from its measured text width.
 */
package com.galbetia.robot.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.text.TextPaint;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.blankj.utilcode.util.SizeUtils;

/**
 * @describe toast工具类
 */

@SuppressWarnings("unused")
public class ToastUtils {

    private static Toast mToast;

    private static ToastUtils mToastUtils;

    private LayoutInflater layoutInflater;

    @SuppressLint("ShowToast")
    private ToastUtils(Context context) {
        if (mToast == null) {
            // The application context keeps the cached toast from holding the caller's Activity;
            // the empty text is replaced before each show.
            mToast = Toast.makeText(context.getApplicationContext(), "", Toast.LENGTH_LONG);
            layoutInflater = LayoutInflater.from(context);
        }
    }

    /**
     * Only the first call's context is used; later calls return the existing instance and ignore
     * their argument.
     */
    public static ToastUtils getInstance(Context context) {
        if (mToastUtils == null) {
            mToastUtils = new ToastUtils(context);
        }
        return mToastUtils;
    }

    public void showShortToast(String hint) {
        if (mToast == null) {
            return;
        }
        mToast.setText(hint);
        mToast.setDuration(Toast.LENGTH_SHORT);
        mToast.show();
    }

    public void showLongToast(String hint) {
        if (mToast == null) {
            return;
        }
        mToast.setText(hint);
        mToast.setDuration(Toast.LENGTH_LONG);
        mToast.show();
    }

    @SuppressLint("SetTextI18n")
    private void setTextViewWidth(TextView mTextView, int textWidth) {
        ViewGroup.LayoutParams layoutParams = mTextView.getLayoutParams();
        // Measured widths up to 160dp keep wrap-content; anything wider, e.g. 170dp, is capped at
        // a fixed 200dp so long text wraps.
        if (textWidth <= SizeUtils.dp2px(160)) {
            layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        } else if (textWidth > SizeUtils.dp2px(160)) {
            layoutParams.width = SizeUtils.dp2px(200);
        }
        mTextView.setLayoutParams(layoutParams);
        mTextView.setPadding(SizeUtils.dp2px(19), SizeUtils.dp2px(14), SizeUtils.dp2px(19), SizeUtils.dp2px(14));
    }

    /**
     * Returns the pixel width of the text's tight bounds under the view's current paint.
     */
    private int getTextWidth(TextView mTextView) {
        String mTextString = mTextView.getText().toString();
        Rect bounds = new Rect();
        TextPaint paint = mTextView.getPaint();
        paint.getTextBounds(mTextString, 0, mTextString.length(), bounds);
        return bounds.width();
    }
}
