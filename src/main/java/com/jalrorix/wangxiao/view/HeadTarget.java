/*
 * A Glide target that sends each stage of one image load to a single cell of a HeadGridView,
 * chosen by index. The cell shows the placeholder while loading, the error drawable on failure,
 * and the loaded drawable, tinted according to the mask flag, once ready.
 */
package com.jalrorix.wangxiao.view;

import android.graphics.drawable.Drawable;

import com.valletix.wangxiao_base.HeadGridView;
import com.jalrorix.tools.GlideUtil;

public class HeadTarget extends GlideUtil.WeakTarget<Drawable> {
    private HeadGridView headGridView;
    private int index;
    private boolean mask;

    public HeadTarget(HeadGridView headGridView, int index) {
        this.headGridView = headGridView;
        this.index = index;
        mask = false;
    }

    public HeadTarget(HeadGridView headGridView, int index, boolean mask) {
        this.headGridView = headGridView;
        this.index = index;
        this.mask = mask;
    }

    @Override
    public void onLoadStarted(Drawable placeholder) {
        // A null placeholder is skipped, so the cell keeps whatever it showed before.
        if (placeholder != null) {
            headGridView.setDrawable(index, placeholder);
        }
    }

    @Override
    public void onLoadFailed(Drawable errorDrawable) {
        // The error drawable is passed on even when it is null.
        headGridView.setDrawable(index, errorDrawable);
    }

    @Override
    public void onResourceReady(Drawable resource) {
        headGridView.setDrawableTinted(index, resource, mask);
    }
}
