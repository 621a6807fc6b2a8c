// Stand-in for Android-PickerView (com.bigkoo.pickerview.listener.CustomListener), which no
// registry serves: lets the caller bind its own picker layout (buttons etc.) once inflated.
package com.bigkoo.pickerview.listener;

import android.view.View;

public interface CustomListener {

    void customLayout(View v);
}
