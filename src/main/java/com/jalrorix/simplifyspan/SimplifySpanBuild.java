/*
 * Collects text in one SpannableStringBuilder. Each appendSpecialUnit call adds a unit's text and
 * puts its color, bold and size spans over exactly that range. The spans are EXCLUSIVE_EXCLUSIVE,
 * so text appended later does not take them on. The TextView is read only for its current text
 * size, which GravitySizeSpan uses as the reference for aligning a piece in another size. build
 * returns the live builder, so appending afterwards changes text already handed out.
 */
package com.jalrorix.simplifyspan;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ForegroundColorSpan;
import android.text.style.MetricAffectingSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.widget.TextView;

import com.jalrorix.simplifyspan.unit.SpecialTextUnit;

/**
 * Builds the text of a TextView from plain pieces and {@link SpecialTextUnit}s, in the order they
 * are appended: {@code textView.setText(new SimplifySpanBuild(context, textView)
 * .appendNormalText("共").appendSpecialUnit(new SpecialTextUnit("3").setSpecialTextColor(red))
 * .build())}.
 */
public class SimplifySpanBuild {

    private final Context context;
    private final TextView textView;
    private final SpannableStringBuilder builder = new SpannableStringBuilder();

    public SimplifySpanBuild(Context context, TextView textView) {
        this.context = context;
        this.textView = textView;
    }

    public SimplifySpanBuild appendNormalText(String text) {
        // Null text is ignored.
        if (text != null) {
            builder.append(text);
        }
        return this;
    }

    public SimplifySpanBuild appendSpecialUnit(SpecialTextUnit unit) {
        // A null unit or empty text adds neither text nor spans.
        if (unit == null || unit.getText().isEmpty()) {
            return this;
        }
        // If the builder holds "共" (length 1) and the unit is "3", start is 1 and end is 2.
        int start = builder.length();
        builder.append(unit.getText());
        int end = builder.length();
        if (unit.hasTextColor()) {
            builder.setSpan(new ForegroundColorSpan(unit.getTextColor()), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if (unit.isBold()) {
            builder.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        // A size of 0 or below adds no size span, so the TextView's size applies.
        if (unit.getTextSize() > 0) {
            // Converts sp to px; for example, 20 sp at a scaled density of 3 gives 60 px.
            float sizePx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, unit.getTextSize(),
                    context.getResources().getDisplayMetrics());
            // Without a TextView, the reference equals the new size, so every gravity gives a
            // shift of 0.
            float normalPx = textView != null ? textView.getTextSize() : sizePx;
            builder.setSpan(new GravitySizeSpan(sizePx, normalPx, unit.getGravity()), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return this;
    }

    /** The text built so far. */
    public SpannableStringBuilder build() {
        return builder;
    }

    /**
     * Sets the text size and moves the baseline so that the text's top, middle or baseline lines
     * up with that of text in the TextView's own size.
     */
    private static class GravitySizeSpan extends MetricAffectingSpan {
        private final float sizePx;
        private final float normalPx;
        private final int gravity;

        GravitySizeSpan(float sizePx, float normalPx, int gravity) {
            this.sizePx = sizePx;
            this.normalPx = normalPx;
            this.gravity = gravity;
        }

        /**
         * Drawing and measuring apply the same change, so the line's height matches what is drawn.
         */
        @Override
        public void updateDrawState(TextPaint tp) {
            apply(tp);
        }

        @Override
        public void updateMeasureState(TextPaint tp) {
            apply(tp);
        }

        private void apply(TextPaint tp) {
            // A copy at the reference size supplies the reference metrics without touching tp's
            // other settings.
            TextPaint normal = new TextPaint(tp);
            normal.setTextSize(normalPx);
            Paint.FontMetrics n = normal.getFontMetrics();
            tp.setTextSize(sizePx);
            Paint.FontMetrics s = tp.getFontMetrics();
            if (gravity == SpecialTextUnit.GRAVITY_TOP) {
                // For a reference ascent of -30 and a new ascent of -60, the shift grows by 30,
                // moving the bigger text down so the two tops line up. The (int) cast drops the
                // fraction.
                tp.baselineShift += (int) (n.ascent - s.ascent);
            } else if (gravity == SpecialTextUnit.GRAVITY_CENTER) {
                // For reference -30/8 (middle -11) and new -60/16 (middle -22), the shift grows by
                // 11, so both middles sit at -11. Any other gravity gets no shift and stays on the
                // baseline.
                tp.baselineShift += (int) ((n.ascent + n.descent) / 2 - (s.ascent + s.descent) / 2);
            }
        }
    }
}
