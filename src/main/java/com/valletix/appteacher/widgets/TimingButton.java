/*
 * A button that counts down in seconds and is disabled while the countdown runs. Total time, tick
 * interval and the text shown at the end come from XML attributes, defaulting to 60000 ms and 1000
 * ms. Each startCountDown call starts a new CountDownHelper with the current values.
 */
package com.valletix.appteacher.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.widget.Button;

import com.valletix.appteacher.R;

@SuppressLint("AppCompatCustomView")
public class TimingButton extends Button{
    //倒计时总时长(毫秒)
    private int totalTime;
    private int interval;
    private String finishText;

    public TimingButton(Context context,AttributeSet attrs) {
        super(context,attrs);
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs,R.styleable.TimingButton);
        // Defaults apply when the attribute is absent: a 60000 ms total and a 1000 ms tick.
        totalTime = typedArray.getInteger(R.styleable.TimingButton_tb_total_time,60000);
        interval = typedArray.getInteger(R.styleable.TimingButton_tb_interval,1000);
        finishText = typedArray.getString(R.styleable.TimingButton_tb_finish_text);
        setBackgroundResource(R.drawable.shape_count_down);
        typedArray.recycle();
    }

    public void setTotalTime(int totalTime){
        this.totalTime = totalTime;
    }

    public void startCountDown(){
        // totalTime is read at call time, so setTotalTime affects only countdowns started
        // afterwards.
        new CountDownHelper(totalTime,interval).start();
    }

    public class CountDownHelper extends CountDownTimer{
        private long interval;

        public CountDownHelper(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
            this.interval = countDownInterval;
        }

        @Override
        public void onFinish() {
            // Shows finishText and re-enables the button; finishText is null when the attribute
            // was not set.
            setText(finishText);
            setTextColor(0xff00b9ff);
            TimingButton.this.setEnabled(true);
        }

        @SuppressLint("SetTextI18n")
        @Override
        public void onTick(long millisUntilFinished) {
            TimingButton.this.setEnabled(false);
            // Integer division drops the fraction: 59500 ms left with a 1000 ms interval shows 59.
            // The number counts seconds only when the interval is 1000.
            setText(millisUntilFinished/interval+"秒后重试");
            setTextColor(0xff333333);
        }
    }
}
