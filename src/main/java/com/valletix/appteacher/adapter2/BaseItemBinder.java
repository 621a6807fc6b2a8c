/*
 * Shared base for the list item binders. It keeps the hosting activity and offers two helpers: one
 * loads images through GlideUtil, and one sets text only when a value is present. Subclasses use
 * the activity for resources, image loading and starting screens.
 */
package com.valletix.appteacher.adapter2;

import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.valletix.appteacher.R;
import com.jalrorix.commonlib.activity.AbsFunctionActivity;
import com.jalrorix.tools.GlideUtil;

import me.drakeet.multitype.ItemViewBinder;

public abstract class BaseItemBinder<T, VH extends RecyclerView.ViewHolder> extends ItemViewBinder<T, VH> {
    private AbsFunctionActivity activity;

    public BaseItemBinder(AbsFunctionActivity activity) {
        this.activity = activity;
    }

    public AbsFunctionActivity getActivity() {
        return activity;
    }

    public void loadImage(ImageView imageView, String url) {
        // One default drawable is passed for both drawable arguments GlideUtil takes, with
        // center-crop scaling.
        Drawable drawable = activity.getResources().getDrawable(R.drawable.default_img_bg);
        GlideUtil.loadImage(activity,
                url,
                drawable,
                drawable,
                false, GlideUtil.MODE_CENTER_CROP,
                imageView);
    }

    /**
     * A null or empty value leaves the view's current text untouched, so a recycled row keeps its
     * old text.
     */
    public void setTextIfNotEmpty(TextView textView, String value) {
        if (!TextUtils.isEmpty(value)) {
            textView.setText(value);
        }
    }
}
