// Stand-in for Android-PickerView (com.contrarywind:Android-PickerView,
// com.bigkoo.pickerview.listener.OnTimeSelectListener), which no registry serves: receives the
// date chosen in a TimePickerView when returnData() is called.
package com.bigkoo.pickerview.listener;

import android.view.View;

import java.util.Date;

public interface OnTimeSelectListener {

    void onTimeSelect(Date date, View v);
}
