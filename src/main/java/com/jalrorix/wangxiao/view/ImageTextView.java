/*
 * An image view that draws one line of text centered over its image, scaled so the text keeps its
 * own proportions and fills a set fraction of the view. Text size and colour come from layout
 * attributes, defaulting to 16 pixels and white. The fraction comes from text_height_percent,
 * defaulting to 0.5. setText and setTextColor request a redraw with postInvalidate.
 */
package com.jalrorix.wangxiao.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatImageView;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.jalrorix.wangxiao.R;

public class ImageTextView extends AppCompatImageView {
    private Paint mPaint;
    private Paint.FontMetrics mFontMetrics;
    private float mTextHeightPercent;
    private String mText;

    public ImageTextView(@NonNull Context context) {
        this(context, null);
    }

    public ImageTextView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ImageTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    private void init(Context context, AttributeSet attrs, int defStyleAttr) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ImageTextView, defStyleAttr, 0);
        float textSize = typedArray.getDimension(R.styleable.ImageTextView_android_textSize, 16);
        int color = typedArray.getColor(R.styleable.ImageTextView_android_textColor, Color.WHITE);
        mTextHeightPercent = typedArray.getFloat(R.styleable.ImageTextView_text_height_percent, 0.5f);
        typedArray.recycle();
        mPaint = new Paint();
        mPaint.setColor(color);
        mPaint.setTextSize(textSize);
        mPaint.setAntiAlias(true);
        // Read once here; it stays valid later because only the colour can change after this.
        mFontMetrics = mPaint.getFontMetrics();
    }

    public void setText(String text) {
        mText = text;
        postInvalidate();
    }

    public void setTextColor(int color) {
        mPaint.setColor(color);
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!TextUtils.isEmpty(mText)) {
            canvas.save();
            // With centered alignment, the x passed to drawText marks the middle of the text.
            mPaint.setTextAlign(Paint.Align.CENTER);
            float textWidth = mPaint.measureText(mText);
            float textHeight = mFontMetrics.descent - mFontMetrics.ascent;
            float textWHRatio = textWidth * 1.0f / textHeight;
            float whRatio = getWidth() * 1.0f / getHeight();
            float w, h;
            if (textWHRatio > whRatio) {
                // The text is wider than the view's ratio: it fills the width, and its height
                // follows from the text's own width-to-height ratio.
                h = getWidth() * 1.0f / textWHRatio;
                w = getWidth();
            } else {
                h = getHeight();
                w = getHeight() * 1.0f * textWHRatio;
            }
            // Example: a 200x100 view with text 300 wide and 50 high gives a text ratio of 6, so h
            // = 200 / 6 ≈ 33.3. At 0.5, both scaleX and scaleY come to about 0.333, so the text
            // keeps its shape.
            float scaleX = mTextHeightPercent * w / textWidth;
            float scaleY = mTextHeightPercent * h / textHeight;
            canvas.scale(scaleX, scaleY, getWidth() / 2, getHeight() / 2);
            // Centers the text's top-to-bottom box on the view's middle: with top -40 and bottom
            // 10, the baseline sits 15 below center. Scaling about the center keeps it there.
            int baseLine = (int) (getHeight() / 2 - mFontMetrics.top / 2 - mFontMetrics.bottom / 2);
            canvas.drawText(mText, getWidth() / 2, baseLine, mPaint);
            canvas.restore();
        }
    }
}
