/*
 * A bottom tab bar of up to three tabs inflated from a fixed layout, each tab with its own normal
 * and selected icon. setup inflates the layout and falls back to three default titles when the
 * given array is null, empty or longer than three. It then makes one layout slot visible per
 * title, wraps each slot in a Tab, and connects every Tab's click to one shared handler. A tab
 * click reports its index to the OnTabSelectedListener and then marks that tab selected.
 * setTabSelect, which can also select a tab from code, depends on setup having created the tabs.
 */
package com.valletix.appteacher.widgets;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.valletix.appteacher.R;

public class SlidingTabLayout extends FrameLayout{
    private Tab[] tabs;
    private OnTabSelectedListener tabSelectedListener;

    public SlidingTabLayout(@NonNull Context context) {
        this(context,null);
    }

    public SlidingTabLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs,0);
    }

    public SlidingTabLayout(@NonNull Context context,@Nullable AttributeSet attrs,int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setup(Context context,String[] array){
        // Inflates with this view as root, so the slot views become its children and findViewById
        // below finds them.
        LayoutInflater.from(context).inflate(R.layout.layout_bottom_tab,this);
        String [] titles = array;
        // More than three titles are not truncated; the whole array is replaced by the defaults,
        // since the layout has only three slots.
        if(titles == null || titles.length == 0 || titles.length > 3){
            titles  = new String[]{"招生","上课","我的"};
        }

       // One Tab per title. The checks below fill slots 0, 1 and 2 in order, so for lengths 1 to 3
       // the array has no null entries.
       tabs = new Tab[titles.length];
        if(tabs.length > 0) {
            findViewById(R.id.rl_0).setVisibility(View.VISIBLE);
            // Each slot pairs its views with fixed icons. The title is passed as both text and
            // subText, so the same label shows in both states.
            tabs[0] = new Tab(0,
                    findViewById(R.id.rl_0),
                    (ImageView) findViewById(R.id.iv_0),
                    (TextView) findViewById(R.id.tv_0),
                    ContextCompat.getDrawable(getContext(), R.mipmap.ic_tab_enroll_n),
                    ContextCompat.getDrawable(getContext(), R.mipmap.ic_tab_enroll_s),
                    titles[0],titles[0]);
        }

        if(tabs.length > 1){
            findViewById(R.id.rl_1).setVisibility(View.VISIBLE);
            tabs[1] = new Tab(1,findViewById(R.id.rl_1),
                    (ImageView) findViewById(R.id.iv_1),
                    (TextView) findViewById(R.id.tv_1),
                    ContextCompat.getDrawable(getContext(), R.mipmap.ic_tab_attend_n),
                    ContextCompat.getDrawable(getContext(), R.mipmap.ic_tab_attend_s),
                    titles[1],titles[1]);
        }
        if(tabs.length >2) {
            findViewById(R.id.rl_2).setVisibility(View.VISIBLE);
            tabs[2] = new Tab(2,
                    findViewById(R.id.rl_2),
                    (ImageView) findViewById(R.id.iv_2),
                    (TextView) findViewById(R.id.tv_2),
                    ContextCompat.getDrawable(getContext(), R.mipmap.ic_tab_account_n),
                    ContextCompat.getDrawable(getContext(), R.mipmap.ic_tab_account_s),
                    titles[2],titles[2]);
        }

        Tab.OnTabClickListener tabClickListener = new Tab.OnTabClickListener() {
            @Override
            public void onTabClick(int index) {
                // setTabSelect is called only inside this null check, so without a listener a
                // click changes no highlight.
                if (tabSelectedListener != null) {
                    tabSelectedListener.onTabSelected(index);
                    setTabSelect(index);
                }
            }
        };
        for (Tab headerTab : tabs) {
            headerTab.setOnTabClickListener(tabClickListener);
        }
    }

    //设置哪个tab的选中
    public void setTabSelect(int index){
        // Only the tab whose index matches is shown selected; an index out of range leaves every
        // tab unselected.
        for (Tab tab : tabs) {
            tab.setSelected(tab.index == index);
        }
    }

    public void setSelect(int index){}

    public void setTabLayoutCallback(OnTabSelectedListener callback){
        tabSelectedListener = callback;
    }

    public static class Tab implements View.OnClickListener{
        private int index;
        private View rootView;
        private ImageView iconView;
        private TextView titleView;
        /**
         * text is shown when the tab is unselected and subText when it is selected.
         */
        private String text;
        private String subText;
        private Drawable normalIcon;
        private Drawable selectedIcon;

        private OnTabClickListener tabClickListener;

        public Tab(int index,View rootView, ImageView iconView, TextView titleView,
                   Drawable normalIcon, Drawable selectedIcon,String text,String subText) {
            this.index = index;
            this.rootView = rootView;
            this.iconView = iconView;
            this.titleView = titleView;
            this.text = text;
            this.subText = subText;
            this.normalIcon = normalIcon;
            this.selectedIcon = selectedIcon;
            // Every tab starts unselected, and the Tab itself becomes the click listener of its
            // whole slot view.
            setSelected(false);
            rootView.setOnClickListener(this);
        }

        public void setSelected(boolean select) {
            if (iconView != null) {
                iconView.setImageDrawable(select? selectedIcon : normalIcon);
            }
            if (titleView != null) {
                // If either label is empty, the text is left as it is and only the selected or
                // normal style changes.
                if (TextUtils.isEmpty(text) || TextUtils.isEmpty(subText)) {
                    titleView.setTextAppearance(titleView.getContext(),
                            select ? R.style.font_00b9ff_10 : R.style.font_808080_10);
                } else {
                    titleView.setText(select ? subText : text);
                    titleView.setTextAppearance(titleView.getContext(),
                            select ? R.style.font_00b9ff_10 : R.style.font_808080_10);
                }
            }
        }

        public void setOnTabClickListener(OnTabClickListener listener) {
            this.tabClickListener = listener;
        }

        @Override
        public void onClick(View v) {
            if (tabClickListener != null) {
                // Only the fixed index travels to the shared handler, which is how the bar tells
                // tabs apart.
                tabClickListener.onTabClick(index);
            }
        }

        public interface OnTabClickListener {
            void onTabClick(int position);
        }

    }

    public interface OnTabSelectedListener {
        void onTabSelected(int position);
    }
}
