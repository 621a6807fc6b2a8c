/*
 * An image view the user can drag around the screen; after a drag it slides to the nearer left or
 * right edge. Movement is tracked in raw screen coordinates from one event to the next, applied
 * through setX/setY, and clamped to the screen width and to the screen height less the status bar.
 * A gesture becomes a drag once one move step reaches a quarter of the system touch slop. During a
 * drag the view consumes the events itself; otherwise they go to the image view's own handling, so
 * taps still register. reset() puts the view back at its layout position and makes the screen size
 * be read again.
 */
package com.jalrorix.wangxiao.view;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.animation.DecelerateInterpolator;

import com.jalrorix.wangxiao.util.ScreenUtils;

public class DragView extends AppCompatImageView {

    private int screenWidth;
    private int screenHeight;
    private int statusHeight;
    private int lastX;
    private int lastY;
    private boolean isDrag;
    private ViewConfiguration viewConfiguration;

    public DragView(Context context) {
        super(context);
        init();
    }

    public DragView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DragView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        statusHeight = ScreenUtils.getStatusHeight(getContext());
        viewConfiguration = ViewConfiguration.get(getContext());
    }

    public void reset() {
        screenWidth = 0;
        screenHeight = 0;
        lastX = 0;
        lastY = 0;
        isDrag = false;
        setTranslationX(0);
        setTranslationY(0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Zero means not yet read, so the sizes are fetched on the first touch and again after
        // reset().
        if (screenWidth == 0) {
            screenWidth = ScreenUtils.getScreenWidth(getContext());
        }
        if (screenHeight == 0) {
            screenHeight = ScreenUtils.getScreenHeight(getContext());
        }
        boolean consume = true;
        int x = (int) event.getRawX();
        int y = (int) event.getRawY();
        int action = event.getActionMasked();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                isDrag = false;
                // Stops a parent from taking over the move events that follow this press.
                getParent().requestDisallowInterceptTouchEvent(true);
                lastX = x;
                lastY = y;
                Log.e("down---->", "getX=" + getX());
                break;
            case MotionEvent.ACTION_MOVE:
                int differX = x - lastX;
                int differY = y - lastY;
                // Uses integer division: a slop of 24 gives a 6-pixel threshold, and a slop below
                // 4 gives 0, so any move counts as a drag.
                if (Math.abs(differX) >= viewConfiguration.getScaledTouchSlop() / 4
                        || Math.abs(differY) >= viewConfiguration.getScaledTouchSlop() / 4) {
                    isDrag = true;
                    Log.e("move---->", "isDrag=" + isDrag);
                    // The finger's raw delta is added to the view's current position, so the view
                    // moves exactly as far as the finger.
                    float moveX = differX + getX();
                    float moveY = differY + getY();
                    if (moveX < 0) {
                        moveX = 0;
                    } else if (moveX > screenWidth - getWidth()) {
                        moveX = screenWidth - getWidth();
                    }
                    if (moveY < 0) {
                        moveY = 0;
                    }
                    // Keeps the view's bottom no lower than the screen height minus the status
                    // bar.
                    if (moveY > screenHeight - statusHeight - getHeight()) {
                        moveY = screenHeight - statusHeight - getHeight();
                    }
                    setX(moveX);
                    setY(moveY);
                }
                // Updated on every move, so the threshold applies to each step rather than to the
                // distance from the down point.
                lastX = x;
                lastY = y;
                break;
            case MotionEvent.ACTION_UP:
                if (isDrag) {
                    setPressed(false);
                    Log.e("ACTION_UP---->", "getX=" + getX());
                    // snap to the nearer screen edge
                    if (x >= screenWidth / 2) {
                        // Example: with screenWidth 1080, width 120 and getX 700, xBy(260) ends
                        // the view at 960, flush with the right edge.
                        animate().setInterpolator(new DecelerateInterpolator()).setDuration(300).xBy(screenWidth-getWidth()-getX()).start();
                    } else {
                        ObjectAnimator animator = ObjectAnimator.ofFloat(this,"x",getX(),0);
                        animator.setInterpolator(new DecelerateInterpolator());
                        animator.setDuration(300);
                        animator.start();

                    }
                }
                Log.e("up---->", "" + isDrag);
                break;
        }
        // isDrag stays set after the up event until the next down, so after a drag the up is not
        // passed on and no click follows.
        if (!isDrag) {
            consume = super.onTouchEvent(event);
        }
        return consume;
    }
}
