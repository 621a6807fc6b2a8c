// Part of the stand-in for the wangxiao_plugin plug-in (separately shipped APK loaded through RePlugin by class name;
// not to be had): the base of its fragments, each a scrolling column that render() fills from what the host gave.
package com.valletix.wangxiao_plugin;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.jalrorix.wangxiao.BaseFragment;

abstract class ColumnFragment extends BaseFragment {

    /** The column render() fills; null while the fragment has no view. */
    protected LinearLayout column;

    /** Fills the column from the fragment's state (does nothing without a view). */
    protected abstract void render();

    /** Runs once the column exists, before the first render(). */
    protected void onColumnCreated() {
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        ScrollView scroll = new ScrollView(inflater.getContext());
        scroll.setBackgroundColor(Color.WHITE);
        column = new LinearLayout(inflater.getContext());
        column.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (16 * inflater.getContext().getResources().getDisplayMetrics().density);
        column.setPadding(pad, pad, pad, pad);
        scroll.addView(column, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        onColumnCreated();
        render();
        return scroll;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        column = null;
    }
}
