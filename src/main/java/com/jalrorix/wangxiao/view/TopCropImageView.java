/*
 * Scales the image up, never down, so that it covers the view, then positions it with a matrix
 * chosen by mMatrixType; this is recomputed whenever the frame changes.
 */
package com.jalrorix.wangxiao.view;

import android.content.Context;
import android.graphics.Matrix;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

public class TopCropImageView extends AppCompatImageView {
    private final static int BOTTOM_CENTER = 0;
    private final static int TOP_CENTER = 1;
    /**
     * Starts at 0, which is BOTTOM_CENTER, so the image sits bottom-aligned and horizontally
     * centred; nothing shown here changes it.
     */
    private int mMatrixType;

    public TopCropImageView(Context context) {
        super(context);
    }

    public TopCropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TopCropImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected boolean setFrame(int l, int t, int r, int b) {

        if (getDrawable() != null) {
            float frameWidth = r - l;
            float frameHeight = b - t;
            float drawableWidth = getDrawable().getIntrinsicWidth();
            float drawableHeight = getDrawable().getIntrinsicHeight();
            //进行剪裁
            float scale = 1.0f;
            // The image only grows, by the larger of the two ratios so both sides cover the frame.
            // E.g. a 300x400 frame and a 200x200 image give scale 2: a 400x400 image shifted 50 px
            // left with no vertical shift. An image larger in both sides stays at scale 1.
            if (frameWidth > drawableWidth || frameHeight > drawableHeight) {
                scale = Math.max(frameWidth / drawableWidth, frameHeight / drawableHeight);
            }
            float scaleWidth = drawableWidth * scale;
            float scaleHeight = drawableHeight * scale;

            Matrix matrix = getImageMatrix();

            matrix.setScale(scale, scale, 0, 0);
            switch (mMatrixType) {
                case TOP_CENTER:
                    matrix.postTranslate((frameWidth - scaleWidth) / 2, 0);
                    break;
                case BOTTOM_CENTER:
                    matrix.postTranslate((frameWidth - scaleWidth) / 2, frameHeight - scaleHeight);
                    break;
            }

            setImageMatrix(matrix);

        }


        return super.setFrame(l, t, r, b);
    }
}
