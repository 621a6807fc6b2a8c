// Stand-in for SegmentControl (com.sevenheaven.segmentcontrol:segmentcontrol, the app used a fork
// with badge numbers), which no registry serves: a row of equal-width tab segments, one selected,
// each with an optional red count badge.
package com.sevenheaven.segmentcontrol;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class SegmentControl extends LinearLayout {

    public interface OnSegmentControlClickListener {
        void onSegmentControlClick(int index);
    }

    private static final int COLOR_ACCENT = 0xFF1E9BF0;
    private static final int COLOR_BADGE = 0xFFFF3B30;

    private final List<TextView> labels = new ArrayList<>();
    private final List<TextView> badges = new ArrayList<>();
    private int selectedIndex;
    private int[] numbers;
    private OnSegmentControlClickListener clickListener;

    public SegmentControl(Context context) {
        this(context, null);
    }

    /**
     * The constructor reads no custom XML attributes, so the colors, corner radius and segment
     * texts are fixed or must be set in code with setText. The library's SegmentControl takes
     * these from attributes such as colors, cornerRadius and texts.
     */
    public SegmentControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        GradientDrawable frame = new GradientDrawable();
        frame.setCornerRadius(dp(4));
        frame.setStroke(dp(1), COLOR_ACCENT);
        frame.setColor(Color.TRANSPARENT);
        setBackgroundDrawable(frame);
        setPadding(dp(1), dp(1), dp(1), dp(1));
    }

    /** Replaces the segments by one per text; the selection is kept if still in range. */
    public void setText(String... texts) {
        removeAllViews();
        labels.clear();
        badges.clear();
        int count = texts == null ? 0 : texts.length;
        for (int i = 0; i < count; i++) {
            addSegment(i, texts[i]);
        }
        if (selectedIndex >= count) {
            selectedIndex = 0;
        }
        updateSelection();
        updateBadges();
    }

    /**
     * Selects a segment without calling the click listener. Before setText any index is kept;
     * afterwards an index outside the segments is ignored.
     */
    public void setSelectedIndex(int index) {
        if (index < 0 || (index >= labels.size() && !labels.isEmpty())) {
            return;
        }
        selectedIndex = index;
        updateSelection();
    }

    public void setOnSegmentControlClickListener(OnSegmentControlClickListener listener) {
        clickListener = listener;
    }

    /**
     * Badge counts, one per segment in order: a count above 0 shows a badge (over 99 shows
     * "99+"), 0 or a missing entry hides it.
     */
    public void setNumbers(int[] numbers) {
        this.numbers = numbers == null ? null : numbers.clone();
        updateBadges();
    }

    private void addSegment(final int index, String text) {
        FrameLayout cell = new FrameLayout(getContext());
        LinearLayout.LayoutParams cellParams = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f);
        addView(cell, cellParams);

        TextView label = new TextView(getContext());
        label.setText(text);
        label.setGravity(Gravity.CENTER);
        label.setSingleLine(true);
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        label.setPadding(dp(12), dp(6), dp(12), dp(6));
        cell.addView(label, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));

        TextView badge = new TextView(getContext());
        badge.setTextColor(Color.WHITE);
        badge.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        badge.setGravity(Gravity.CENTER);
        badge.setMinWidth(dp(16));
        badge.setPadding(dp(4), 0, dp(4), 0);
        GradientDrawable badgeBg = new GradientDrawable();
        badgeBg.setCornerRadius(dp(8));
        badgeBg.setColor(COLOR_BADGE);
        badge.setBackgroundDrawable(badgeBg);
        badge.setVisibility(View.GONE);
        FrameLayout.LayoutParams badgeParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, dp(16), Gravity.TOP | Gravity.END);
        badgeParams.topMargin = dp(1);
        badgeParams.rightMargin = dp(2);
        cell.addView(badge, badgeParams);

        cell.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedIndex = index;
                updateSelection();
                if (clickListener != null) {
                    clickListener.onSegmentControlClick(index);
                }
            }
        });
        labels.add(label);
        badges.add(badge);
    }

    private void updateSelection() {
        for (int i = 0; i < labels.size(); i++) {
            boolean selected = i == selectedIndex;
            TextView label = labels.get(i);
            label.setSelected(selected);
            label.setTextColor(selected ? Color.WHITE : COLOR_ACCENT);
            label.setBackgroundColor(selected ? COLOR_ACCENT : Color.TRANSPARENT);
        }
    }

    private void updateBadges() {
        for (int i = 0; i < badges.size(); i++) {
            int n = numbers != null && i < numbers.length ? numbers[i] : 0;
            TextView badge = badges.get(i);
            if (n > 0) {
                badge.setText(n > 99 ? "99+" : String.valueOf(n));
                badge.setVisibility(View.VISIBLE);
            } else {
                badge.setText("");
                badge.setVisibility(View.GONE);
            }
        }
    }

    private int dp(float value) {
        return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics()) + 0.5f);
    }
}
