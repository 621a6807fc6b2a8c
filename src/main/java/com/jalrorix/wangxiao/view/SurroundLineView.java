/*
 * Draws two glowing line segments that chase each other clockwise around the view's border, half a
 * lap apart, then fade them out and hide them. Each onDraw reads the shared progress mStartX and
 * places each edge's cached rounded rect by translating the canvas according to which quarter of
 * the lap mStartX is in. It then advances mStartX and calls invalidate to request the next frame.
 * After mAnimCount laps the segments hold still, a Handler starts a three-second alpha fade and
 * later clears the lines. Lines start hidden, so nothing shows until startAnim is called.
 */
package com.jalrorix.wangxiao.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import com.jalrorix.util.FormatVerify;
import com.jalrorix.util.Utils;

/**
 * Class: SurroundLineView
 * Description:流程点亮效果view
 */
public class SurroundLineView extends View {

    /**
     * Both are set in onSizeChanged; rect and gradient positions use mViewWidth for vertical
     * distances too, so a lap is four widths long.
     */
    private int mViewWidth;
    private int mViewHeight;

    private Paint mPaintTop;
    private Paint mPaintBottom;
    private Paint mPaintLeft;
    private Paint mPaintRight;

    /**
     * Edge rectangles in unshifted local coordinates, each placed just off its edge's starting
     * corner so that a canvas translation slides it along; built once on the first draw.
     */
    private RectF mRecFTop;
    private RectF mRecFBottom;
    private RectF mRecFLeft;
    private RectF mRecFRight;

    /**
     * Gradients run from mLineStartColor at the tail to mLineEndColor at the head of each segment
     * and repeat every mLineWidth; built once, so colour or size changes after the first draw
     * don't reach them.
     */
    private Shader mShaderLeft;
    private Shader mShaderRight;
    private Shader mShaderTop;
    private Shader mShaderBottom;

    /**
     * 播放动画
     */
    private boolean mAnimEnable = true;
    /**
     * 动画播放次数
     */
    private int mAnimCount = 2;
    /**
     * 清除机会,隐藏流程
     */
    private boolean mClearLineEnable = true;

    /**
     * Completed laps; mStartX wrapping past four widths adds one, and when it equals mAnimCount
     * the run ends.
     */
    private int mCircleCount;

    private int mLineWidth;
    private int mLineHeight;
    private int mRadius;
    private Handler mHandler;
    /**
     * Paint alpha applied to all four paints every frame; the fade drives it from 255 down to 0.
     */
    private int mAlphValueAnim = 255;
    /**
     * Guards the end-of-run scheduling so the two delayed tasks are posted once per run, even
     * though the end condition holds on every later frame.
     */
    private boolean mDelayEnabled = true;
    private ValueAnimator mValueAnimater;
    /**
     * Same colour with alpha 0 at the tail and fully opaque at the head, giving each segment a
     * fading tail.
     */
    private int mLineStartColor = 0x008BFAF8;
    private int mLineEndColor = 0xFF8BFAF8;

    public SurroundLineView(Context context) {
        this(context, null);
    }

    public SurroundLineView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Only paints and the Handler are made here; geometry needs the view size and is built lazily
     * in initDrawHelp.
     */
    public void init() {
        mPaintTop = new Paint();
        mPaintTop.setAntiAlias(true);

        mPaintRight = new Paint();
        mPaintRight.setAntiAlias(true);

        mPaintBottom = new Paint();
        mPaintBottom.setAntiAlias(true);

        mPaintLeft = new Paint();
        mPaintLeft.setAntiAlias(true);

        mHandler = new Handler();

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mViewWidth = w;
        mViewHeight = h;
        // Out-of-range sizes fall back to defaults, e.g. a 400 px wide view gets a 200 px segment
        // length.
        if (mLineWidth <= 0 || mLineWidth >= mViewWidth) {
            //默认值
            mLineWidth = mViewWidth / 2;
        }
        // Line thickness must stay under an eighth of the view height, otherwise it becomes 2 dp.
        if (mLineHeight <= 0 || mLineHeight >= mViewHeight / 8) {
            mLineHeight = Utils.dp2px(getContext(), 2);
        }
        // The corner radius may be at most half the thickness; a non-positive or larger value
        // becomes 2 dp.
        if (mRadius <= 0 || mRadius > mLineHeight / 2) {
            mRadius = Utils.dp2px(getContext(), 2);
        }
        mHandler = new Handler();
    }

    /**
     * Progress along the lap in pixels, from 0 up to four view widths: top, right, bottom, left
     * for the first segment, and bottom, left, top, right for the second.
     */
    int mStartX;
    /**
     * Pixels advanced per frame; also the tolerance used to detect the stopping point.
     */
    int mSpeed = 3;

    public void setAnimSpeed(int speed) {
        mSpeed = speed;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Lines stay hidden until startAnim clears this flag, and again after the delayed clear at
        // the end of a run; no redraw is requested while hidden.
        if (mClearLineEnable) return;
        initDrawHelp();
        canvas.save();
        // First segment, top edge: slides right from just off the left corner.
        canvas.translate(mStartX, 0);
        canvas.drawRoundRect(mRecFTop, mRadius, mRadius, mPaintTop);
        canvas.restore();

        canvas.save();
        // Enters the right edge after one width and slides down.
        if (mStartX >= mViewWidth) {
            canvas.translate(0, mStartX - mViewWidth);
            canvas.drawRoundRect(mRecFRight, mRadius, mRadius, mPaintRight);
        }
        canvas.restore();

        canvas.save();
        // The bottom rect sits past the right edge until two widths, then slides left; it is drawn
        // in both cases.
        if (mStartX >= mViewWidth * 2) {
            canvas.translate(-(mStartX - mViewWidth * 2), 0);
        }
        canvas.drawRoundRect(mRecFBottom, mRadius, mRadius, mPaintBottom);
        canvas.restore();

        canvas.save();
        // The left edge covers the last quarter and also the first mLineWidth pixels of the next
        // lap, so the tail still shows at the top-left while the head is already on the top edge.
        if (mStartX >= mViewWidth * 3 || mStartX <= mLineWidth) {
            int startY = mStartX;
            // mCircleCount > 0 && mStartX <= mLineWidth 这个时候, 是线起始绘制, 需要补
            if (mCircleCount > 0 && mStartX <= mLineWidth) {
                // After a wrap mStartX restarts at 0, so adding four heights restores the offset
                // the previous lap ended with; e.g. at mStartX 0 in a square view of side W the
                // rect rises 4W - 3W = W, to the top-left corner.
                startY += mViewHeight * 4;
            }
            canvas.translate(0, -(startY - mViewWidth * 3));
            canvas.drawRoundRect(mRecFLeft, mRadius, mRadius, mPaintLeft);
        }
        canvas.restore();

        canvas.save();
        // The second segment starts at the bottom-right, half a lap from the first: left along the
        // bottom, then up, right across the top and down the right edge.
        canvas.translate(-mStartX, 0);
        canvas.drawRoundRect(mRecFBottom, mRadius, mRadius, mPaintBottom);
        canvas.restore();

        canvas.save();
        if (mStartX > mViewWidth) {
            canvas.translate(0, -(mStartX - mViewWidth));
            canvas.drawRoundRect(mRecFLeft, mRadius, mRadius, mPaintLeft);
        }
        canvas.restore();

        canvas.save();
        if (mStartX > mViewWidth * 2) {
            canvas.translate(+(mStartX - mViewWidth * 2), 0);
            canvas.drawRoundRect(mRecFTop, mRadius, mRadius, mPaintTop);
        }
        canvas.restore();

        canvas.save();
        // Same tail carry-over as the left edge above, for the right edge, which the second
        // segment finishes on.
        if (mStartX > mViewWidth * 3 || mStartX <= mLineWidth) {
            int startY = mStartX;
            // mCircleCount > 0 && mStartX <= mLineWidth 这个时候, 是线起始绘制, 需要补
            if (mCircleCount > 0 && mStartX <= mLineWidth) {
                startY += mViewHeight * 4;
            }
            canvas.translate(0, (startY - mViewWidth * 3));
            canvas.drawRoundRect(mRecFRight, mRadius, mRadius, mPaintRight);
        }
        canvas.restore();

        mStartX += mSpeed;
        if (mStartX >= getWidth() * 4) {
            mCircleCount++;
            mStartX = 0;
        }

        // End of run: on the final lap, once the advanced mStartX is within one step of
        // mLineWidth, the step is undone. E.g. with speed 3 and mLineWidth 200, going from 195 to
        // 198 gives a gap of 2 < 3, so it drops back to 195 and every later frame draws at 195
        // while invalidate keeps redrawing for the fade.
        if (mCircleCount == mAnimCount && Math.abs(mStartX - mLineWidth) < mSpeed) {
            mStartX -= mSpeed;
            if (mDelayEnabled) {
                mDelayEnabled = false;
                // Three seconds after stopping, start the fade unless one is already running.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (mValueAnimater == null || (mValueAnimater != null && !mValueAnimater.isRunning())) {
                            startAlphAnim();
                        }
                    }
                }, 3000);

                // Six seconds after stopping, once the three-second fade has finished, hide the
                // lines and end the redraw loop.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mClearLineEnable = true;
                        mAnimEnable = false;
                        invalidate();
                    }
                }, 6000);
            }
        }

        // Each frame requests the next one while the animation is enabled.
        if (mAnimEnable) {
            invalidate();
        }
    }

    /**
     * 开始透明度动画
     */
    private void startAlphAnim() {
        // end jumps a running fade to its final value before a new one replaces it.
        if (mValueAnimater != null && mValueAnimater.isRunning()) {
            mValueAnimater.end();
        }

        mValueAnimater = ValueAnimator.ofInt(0, 255);
        mValueAnimater.setDuration(3000);
        mValueAnimater.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Counts 0 to 255 over three seconds, inverted so the paints go from opaque to
                // transparent.
                mAlphValueAnim = 255 - (int) animation.getAnimatedValue();
                invalidate();
            }
        });
        mValueAnimater.start();
    }

    /**
     * Setters take dp except setHeight, which takes pixels. onSizeChanged only checks ranges at
     * layout, so values set later go unchecked, and after the first draw they no longer reach the
     * cached rects.
     */
    public void setLineWidth(int lineWidth) {
        mLineWidth = Utils.dp2px(getContext(), lineWidth);
    }

    public void setLineHeight(int lineHeight) {
        mLineHeight = Utils.dp2px(getContext(), lineHeight);
    }

    public void setHeight(int height) {
        mLineHeight = height;
    }

    public void setLineRadius(int radius) {
        mRadius = Utils.dp2px(getContext(), radius);
    }

    /**
     * Strings that FormatVerify rejects are ignored; a colour only takes effect if set before the
     * first draw builds the gradients.
     */
    public void setLineStartColor(String color) {
        if (FormatVerify.checkHexColor(color)) {
            mLineStartColor = Color.parseColor(color);
        }
    }

    public void setLineEndColor(String color) {
        if (FormatVerify.checkHexColor(color)) {
            mLineEndColor = Color.parseColor(color);
        }
    }

    /**
     * Restarts from scratch: drops pending delayed tasks and the fade, shows the lines at full
     * alpha from the lap start, and kicks off the redraw loop.
     */
    public void startAnim() {
        mHandler.removeCallbacksAndMessages(null);
        if (mValueAnimater != null) {
            mValueAnimater.cancel();
        }
        mAnimEnable = true;
        mClearLineEnable = false;
        mAlphValueAnim = 255;
        mCircleCount = 0;
        mStartX = 0;
        mDelayEnabled = true;
        setVisibility(View.VISIBLE);
        invalidate();
    }

    /**
     * Stops requesting frames and leaves the lines where they are. The invalidate here still draws
     * one more frame, which advances mStartX by one step.
     */
    public void stopAnim() {
        mAnimEnable = false;
        invalidate();
    }

    /**
     * Builds gradients and rects on the first draw only; every frame it re-sets the shaders and
     * applies the current fade alpha.
     */
    private void initDrawHelp() {
        if (mShaderTop == null) {
            mShaderTop = new LinearGradient(0, 0, mLineWidth, 0, mLineStartColor, mLineEndColor, Shader.TileMode.REPEAT);
        }
        mPaintTop.setShader(mShaderTop);

        if (mShaderRight == null) {
            mShaderRight = new LinearGradient(mViewWidth, -mLineWidth, mViewWidth, 0, mLineStartColor, mLineEndColor, Shader.TileMode.REPEAT);
        }
        mPaintRight.setShader(mShaderRight);

        if (mShaderBottom == null) {
            mShaderBottom = new LinearGradient(mViewWidth + mLineWidth, mViewWidth, mViewWidth, mViewWidth, mLineStartColor, mLineEndColor, Shader.TileMode.REPEAT);
        }
        mPaintBottom.setShader(mShaderBottom);

        if (mShaderLeft == null) {
            mShaderLeft = new LinearGradient(0, mViewWidth + mLineWidth, 0, mViewWidth, mLineStartColor, mLineEndColor, Shader.TileMode.REPEAT);
        }
        mPaintLeft.setShader(mShaderLeft);

        if (mRecFTop == null) {
            mRecFTop = new RectF(-mLineWidth, 0, 0, mLineHeight);
        }

        if (mRecFRight == null) {
            mRecFRight = new RectF(mViewWidth - mLineHeight, -mLineWidth, mViewWidth, 0);
        }

        if (mRecFBottom == null) {
            mRecFBottom = new RectF(mViewWidth, mViewWidth - mLineHeight, mViewWidth + mLineWidth, mViewWidth);
        }

        if (mRecFLeft == null) {
            mRecFLeft = new RectF(0, mViewWidth, mLineHeight, mViewWidth + mLineWidth);
        }

        mPaintTop.setAlpha(mAlphValueAnim);
        mPaintRight.setAlpha(mAlphValueAnim);
        mPaintBottom.setAlpha(mAlphValueAnim);
        mPaintLeft.setAlpha(mAlphValueAnim);
    }
}
