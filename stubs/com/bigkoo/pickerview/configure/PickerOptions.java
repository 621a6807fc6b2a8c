// Stand-in for Android-PickerView (com.bigkoo.pickerview.configure.PickerOptions), which no
// registry serves: the settings a TimePickerBuilder collects for its TimePickerView.
package com.bigkoo.pickerview.configure;

import android.content.Context;
import android.view.ViewGroup;

import com.bigkoo.pickerview.listener.CustomListener;
import com.bigkoo.pickerview.listener.OnTimeSelectListener;

import java.util.Calendar;

/**
 * The library's PickerOptions is constructed with a build type and also holds option-picker
 * settings. This stub has only a no-argument constructor and time-picker fields.
 */
public class PickerOptions {

    public Context context;
    public OnTimeSelectListener timeSelectListener;
    public int layoutRes;
    public CustomListener customListener;
    /** year, month, day, hour, minute, second: a wheel is shown for each true entry. */
    public boolean[] type = new boolean[]{true, true, true, false, false, false};
    /** Unit label per wheel, same order as type; null or empty means no label. */
    public String[] labels;
    public Calendar startDate;
    public Calendar endDate;
    public int dividerColor = 0xFFD5D5D5;
    public float lineSpacingMultiplier = 1.6f;
    public int textColorCenter = 0xFF2A2A2A;
    public int textColorOut = 0xFFA8A8A8;
    /** sp */
    public int textSizeContent = 18;
    public ViewGroup decorView;
    public int outSideColor = 0x60000000;
    public boolean outSideCancelable = true;
    public boolean centerLabel = true;
}
