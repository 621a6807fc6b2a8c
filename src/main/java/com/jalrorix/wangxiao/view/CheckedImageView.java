/*
 * An image view that implements Checkable by storing a checked flag. setChecked and toggle only
 * change that flag; nothing else in this view reads it, so checking does not change what is drawn.
 */
package com.jalrorix.wangxiao.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;

public class CheckedImageView extends android.support.v7.widget.AppCompatImageView implements Checkable {

    private boolean isCkecked;

    public CheckedImageView(Context context) {
        super(context);
    }

    public CheckedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CheckedImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setChecked(boolean checked) {
        isCkecked = checked;
    }

    @Override
    public boolean isChecked() {
        return isCkecked;
    }

    @Override
    public void toggle() {
        setChecked(!isCkecked);
    }
}
