/*
 * An image view that plays a 100 ms pulse (scale 1.0 to 1.4 and back) on touch down and reports a
 * long-press start if that pulse runs to its end. The following up or cancel then reports the
 * stop. The touch handler and the animator listener share the longPressed and canceled flags:
 * scale() clears canceled, onAnimationCancel sets it, and onAnimationEnd sets longPressed. Every
 * event is still passed on to the image view's own touch handling.
 */
package com.jalrorix.wangxiao.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.jalrorix.util.Logger;

public class AudioScoreView extends android.support.v7.widget.AppCompatImageView {

    /**
     * Kept so a release can cancel a pulse that is still running; cleared after each release.
     */
    private ObjectAnimator animator;
    private boolean longPressed;
    private boolean canceled;

    private OnLongPressCallback longPressCallback;

    public void setLongPressCallback(OnLongPressCallback longPressCallback) {
        this.longPressCallback = longPressCallback;
    }

    public AudioScoreView(Context context) {
        super(context);
    }

    public AudioScoreView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public AudioScoreView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private void scale() {
        // Reset for each press, so a pulse cancelled earlier does not block this press's start
        // callback.
        canceled = false;
        setScaleX(1f);
        setScaleY(1f);
        PropertyValuesHolder scalePvhX = PropertyValuesHolder.ofFloat(View.SCALE_X, 1.0f, 1.4f, 1.0f);
        PropertyValuesHolder scalePvhY = PropertyValuesHolder.ofFloat(View.SCALE_Y, 1.0f, 1.4f, 1.0f);
        animator = ObjectAnimator.ofPropertyValuesHolder(this, scalePvhX, scalePvhY);
        animator.setInterpolator(new LinearInterpolator());
        animator.setDuration(100);
        animator.removeAllListeners();
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationCancel(Animator animation) {
                Logger.e("onAnimationCancel");
                canceled = true;
                setScaleX(1f);
                setScaleY(1f);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                Logger.e("onAnimationEnd");
                // Animator.cancel() also ends the animator, so after a release this runs right
                // after onAnimationCancel. canceled is then true, no start is reported, and the
                // ACTION_UP branch clears longPressed again straight away.
                if (longPressed) return;
                longPressed = true;
                if (!canceled && longPressCallback != null) {
                    longPressCallback.onLongPressStart();
                }
            }
        });
        animator.start();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                if (isEnabled()) {
                    scale();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (isEnabled()) {
                    if (animator != null) {
                        animator.cancel();
                        animator = null;
                    }
                    // Stop is sent only when start was reported: the pulse had already ended, so
                    // cancel() above changed nothing and canceled is still false.
                    if (longPressed) {
                        longPressed = false;
                        if (!canceled && longPressCallback != null) {
                            longPressCallback.onLongPressStop();
                        }
                    }
                }
                break;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Start fires once the pulse finishes with the finger still down; stop fires on the next up or
     * cancel while the view is enabled.
     */
    public interface OnLongPressCallback {
        void onLongPressStart();
        void onLongPressStop();
    }

}
