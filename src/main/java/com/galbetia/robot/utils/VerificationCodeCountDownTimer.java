/*
 * Turns a TextView into a countdown for a verification-code button. Once the timer is started,
 * each tick disables the view and shows the remaining seconds in grey. On finish it becomes
 * clickable again with the get-code label and gold text.
 */
package com.galbetia.robot.utils;

import android.os.CountDownTimer;
import android.widget.TextView;

import com.galbetia.robot.R;

/**
 * @describe 验证码倒计时
 */
public class VerificationCodeCountDownTimer extends CountDownTimer {

    private TextView mTextView;

    /**
     * 参数依次为总时长,和计时的时间间隔单位是毫秒
     *
     * @param millisInFuture    总时长
     * @param countDownInterval 间隔
     */

    public VerificationCodeCountDownTimer(TextView mTextView, long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        this.mTextView = mTextView;
    }

    @Override
    public void onTick(long millisUntilFinished) {
        mTextView.setClickable(false);
        // Integer division truncates, so 59,500 ms left shows 59.
        mTextView.setText(millisUntilFinished / 1000 + "S倒计时");
        mTextView.setBackgroundResource(R.drawable.shape_countdown);
        mTextView.setTextColor(0xFFBDBDBD);
    }

    @Override
    public void onFinish() {
        mTextView.setText("获取验证码");
        mTextView.setClickable(true);
        mTextView.setBackgroundResource(R.drawable.shape_getcode);
        mTextView.setTextColor(0xFFC09864);
    }
}
