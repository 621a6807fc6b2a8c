/*
 * Attaches one JumpingBeanSpan per character in the range and sets the spanned text back on the
 * TextView. Each span starts its own repeating ValueAnimator the first time the text is measured
 * or drawn, keeps the animated baseline shift, and invalidates the view on every frame. The view
 * is only weakly held, so a span tears itself down once the view is collected. stopJumping cancels
 * the animators and strips the spans.
 */
package com.jalrorix.wangxiao.view;

import android.animation.ValueAnimator;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.SuperscriptSpan;
import android.view.animation.Interpolator;
import android.widget.TextView;

import java.lang.ref.WeakReference;

/**
 * Makes a range of a TextView's characters hop up and down ("请等待..." dots), each character
 * through its own span that shifts the baseline. With wave on, the characters start one after
 * another. Call stopJumping() when the view goes away.
 *
 * <pre>
 * JumpingBeans beans = JumpingBeans.with(textView).makeTextJump(11, 14).setIsWave(true)
 *         .setLoopDuration(1000).build();
 * </pre>
 */
public final class JumpingBeans {

    /**
     * Milliseconds per loop when setLoopDuration is not called.
     */
    private static final int DEFAULT_LOOP_DURATION = 1300;
    /**
     * Share of each loop spent jumping; at 1300 ms a character moves for 845 ms and rests for 455
     * ms.
     */
    private static final float DEFAULT_ANIMATION_DUTY_CYCLE = 0.65f;

    private final JumpingBeanSpan[] spans;
    /**
     * Held weakly so that a handle kept after the view is gone does not keep the view alive;
     * stopJumping then only tears down the spans.
     */
    private final WeakReference<TextView> textView;

    private JumpingBeans(JumpingBeanSpan[] spans, TextView textView) {
        this.spans = spans;
        this.textView = new WeakReference<>(textView);
    }

    public static Builder with(TextView textView) {
        return new Builder(textView);
    }

    /**
     * Stops every span and puts the plain text back.
     */
    public void stopJumping() {
        // The spans are stopped and then also removed from the text, because a span left in place
        // would start a new animator through initIfNecessary on the next draw.
        for (JumpingBeanSpan span : spans) {
            if (span != null) {
                span.teardown();
            }
        }
        TextView tv = textView.get();
        if (tv != null) {
            CharSequence text = tv.getText();
            if (text instanceof Spanned) {
                SpannableStringBuilder sbb = new SpannableStringBuilder(text);
                for (JumpingBeanSpan span : sbb.getSpans(0, sbb.length(), JumpingBeanSpan.class)) {
                    sbb.removeSpan(span);
                }
                tv.setText(sbb);
            }
        }
    }

    public static class Builder {
        private final TextView textView;
        private int startPos;
        private int endPos;
        private int loopDuration = DEFAULT_LOOP_DURATION;
        private boolean wave = true;
        private CharSequence text;

        Builder(TextView textView) {
            this.textView = textView;
        }

        /**
         * Characters start (inclusive) to end (exclusive) of the current text will jump.
         */
        public Builder makeTextJump(int start, int end) {
            CharSequence current = textView.getText();
            // The range is checked against the text as it is now. The text is captured here, and
            // build uses this captured text even if the view's text changes in between.
            if (start < 0 || end > current.length() || start >= end) {
                throw new IllegalArgumentException("Invalid range [" + start + ", " + end + ") for text of length " + current.length());
            }
            text = current;
            startPos = start;
            endPos = end;
            return this;
        }

        public Builder setIsWave(boolean wave) {
            this.wave = wave;
            return this;
        }

        /**
         * One up-and-down cycle of every character, in milliseconds.
         */
        public Builder setLoopDuration(int loopDuration) {
            if (loopDuration < 1) {
                throw new IllegalArgumentException("The loop duration must be positive");
            }
            this.loopDuration = loopDuration;
            return this;
        }

        public JumpingBeans build() {
            // Without makeTextJump the whole current text jumps; an empty text gives no spans.
            if (text == null) {
                text = textView.getText();
                startPos = 0;
                endPos = text.length();
            }
            SpannableStringBuilder sbb = new SpannableStringBuilder(text);
            int count = endPos - startPos;
            JumpingBeanSpan[] spans = new JumpingBeanSpan[count];
            // In a wave the characters are spread over the first third of the loop.
            int waveDelay = wave && count > 0 ? loopDuration / (3 * count) : 0;
            for (int i = 0; i < count; i++) {
                JumpingBeanSpan span = new JumpingBeanSpan(textView, loopDuration, waveDelay * i, DEFAULT_ANIMATION_DUTY_CYCLE);
                // Each span covers exactly one character, and SPAN_EXCLUSIVE_EXCLUSIVE keeps text
                // inserted at either edge from joining it.
                sbb.setSpan(span, startPos + i, startPos + i + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                spans[i] = span;
            }
            textView.setText(sbb);
            return new JumpingBeans(spans, textView);
        }
    }

    /**
     * Moves its character up by half the font ascent and back during the first part of each
     * loop, and rests for the rest.
     */
    static final class JumpingBeanSpan extends SuperscriptSpan implements ValueAnimator.AnimatorUpdateListener {
        private final WeakReference<TextView> textView;
        private final int loopDuration;
        private final int delay;
        private final float dutyCycle;
        private int shift;
        private ValueAnimator jumpAnimator;

        JumpingBeanSpan(TextView textView, int loopDuration, int delay, float dutyCycle) {
            this.textView = new WeakReference<>(textView);
            this.loopDuration = loopDuration;
            this.delay = delay;
            this.dutyCycle = dutyCycle;
        }

        @Override
        public void updateMeasureState(TextPaint tp) {
            initIfNecessary(tp.ascent());
            tp.baselineShift = shift;
        }

        @Override
        public void updateDrawState(TextPaint tp) {
            initIfNecessary(tp.ascent());
            tp.baselineShift = shift;
        }

        private void initIfNecessary(float ascent) {
            if (jumpAnimator != null) {
                return;
            }
            shift = 0;
            // ascent is negative, so maxShift is a negative shift that lifts the glyph, the same
            // sign SuperscriptSpan uses. The cast binds before the division, so ascent -30.6 gives
            // -30 / 2 = -15.
            int maxShift = (int) ascent / 2;
            jumpAnimator = ValueAnimator.ofInt(0, maxShift);
            jumpAnimator.setDuration(loopDuration);
            // The start delay comes only before the first loop; RESTART with the same duration
            // then keeps the stagger between characters on every later loop.
            jumpAnimator.setStartDelay(delay);
            jumpAnimator.setRepeatCount(ValueAnimator.INFINITE);
            jumpAnimator.setRepeatMode(ValueAnimator.RESTART);
            jumpAnimator.setInterpolator(new JumpInterpolator(dutyCycle));
            jumpAnimator.addUpdateListener(this);
            jumpAnimator.start();
        }

        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            TextView tv = textView.get();
            if (tv != null) {
                shift = (int) animation.getAnimatedValue();
                tv.invalidate();
            } else {
                // The view has been collected, so the animator is stopped instead of running on
                // with nothing to draw.
                teardown();
            }
        }

        void teardown() {
            if (jumpAnimator != null) {
                jumpAnimator.cancel();
                jumpAnimator.removeAllUpdateListeners();
            }
            jumpAnimator = null;
            shift = 0;
        }
    }

    /**
     * Half a sine wave during the first dutyCycle of the loop (up and back down), 0 afterwards.
     */
    private static final class JumpInterpolator implements Interpolator {
        private final float dutyCycle;

        JumpInterpolator(float dutyCycle) {
            // abs turns a negative duty cycle into its positive value instead of one that would
            // make every input return 0.
            this.dutyCycle = Math.abs(dutyCycle);
        }

        @Override
        public float getInterpolation(float input) {
            // Example at a duty cycle of 0.65: input 0.325 gives sin(π/2) = 1, the full shift;
            // input 0.65 gives sin(π) ≈ 0; every later input gives 0.
            if (input > dutyCycle) {
                return 0f;
            }
            double radians = (input / dutyCycle) * Math.PI;
            return (float) Math.sin(radians);
        }
    }
}
