// Stand-in for Android-PickerView (com.bigkoo.pickerview.builder.TimePickerBuilder), which no
// registry serves: collects the settings of a date/time picker and builds its TimePickerView.
package com.bigkoo.pickerview.builder;

import android.content.Context;
import android.support.annotation.ColorInt;
import android.support.annotation.LayoutRes;
import android.view.ViewGroup;

import com.bigkoo.pickerview.configure.PickerOptions;
import com.bigkoo.pickerview.listener.CustomListener;
import com.bigkoo.pickerview.listener.OnTimeSelectListener;
import com.bigkoo.pickerview.view.TimePickerView;

import java.util.Calendar;

public class TimePickerBuilder {

    private final PickerOptions options = new PickerOptions();

    public TimePickerBuilder(Context context, OnTimeSelectListener listener) {
        options.context = context;
        options.timeSelectListener = listener;
    }

    /** The caller's layout; the wheels go into its child with id "timepicker", else at its end. */
    public TimePickerBuilder setLayoutRes(@LayoutRes int res, CustomListener customListener) {
        options.layoutRes = res;
        options.customListener = customListener;
        return this;
    }

    /** Six flags: year, month, day, hour, minute, second. */
    public TimePickerBuilder setType(boolean[] type) {
        // The library stores the array as given, without checking its length. This stub rejects
        // anything but six flags and keeps its own copy.
        if (type == null || type.length != 6) {
            throw new IllegalArgumentException("type needs six flags: year, month, day, hour, minute, second");
        }
        options.type = type.clone();
        return this;
    }

    public TimePickerBuilder setLabel(String year, String month, String day, String hours, String mins, String seconds) {
        options.labels = new String[]{year, month, day, hours, mins, seconds};
        return this;
    }

    /** Earliest and latest selectable time; either may be null for no limit on that side. */
    public TimePickerBuilder setRangDate(Calendar startDate, Calendar endDate) {
        // The library keeps the caller's Calendar objects. This stub stores copies, so later
        // changes to the caller's objects do not reach the picker.
        options.startDate = startDate == null ? null : (Calendar) startDate.clone();
        options.endDate = endDate == null ? null : (Calendar) endDate.clone();
        return this;
    }

    public TimePickerBuilder setDividerColor(@ColorInt int dividerColor) {
        options.dividerColor = dividerColor;
        return this;
    }

    public TimePickerBuilder setLineSpacingMultiplier(float lineSpacingMultiplier) {
        options.lineSpacingMultiplier = lineSpacingMultiplier;
        return this;
    }

    public TimePickerBuilder setTextColorCenter(@ColorInt int textColorCenter) {
        options.textColorCenter = textColorCenter;
        return this;
    }

    public TimePickerBuilder setTextColorOut(@ColorInt int textColorOut) {
        options.textColorOut = textColorOut;
        return this;
    }

    /** Text size of the wheels in sp. */
    public TimePickerBuilder setContentTextSize(int textSizeContent) {
        options.textSizeContent = textSizeContent;
        return this;
    }

    /** The view group the picker is laid over; by default the Activity's content view. */
    public TimePickerBuilder setDecorView(ViewGroup decorView) {
        options.decorView = decorView;
        return this;
    }

    /** Colour of the layer around the picker layout. */
    public TimePickerBuilder setOutSideColor(@ColorInt int outSideColor) {
        options.outSideColor = outSideColor;
        return this;
    }

    /** Whether a tap outside the picker layout or the back key closes the picker. */
    public TimePickerBuilder setOutSideCancelable(boolean cancelable) {
        options.outSideCancelable = cancelable;
        return this;
    }

    /** true: each label is shown once beside its wheel; false: every wheel item carries it. */
    public TimePickerBuilder isCenterLabel(boolean isCenterLabel) {
        options.centerLabel = isCenterLabel;
        return this;
    }

    public TimePickerView build() {
        return new TimePickerView(options);
    }
}
