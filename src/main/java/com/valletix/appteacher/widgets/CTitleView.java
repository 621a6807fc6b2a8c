/*
 * A title bar built from an inflated layout with a back icon, a title and a right-side text
 * action. init reads the XML attributes for title, right text, status-bar spacing, back icon and
 * light mode. It applies them through the same public setters that callers can use at runtime.
 * Back clicks go to an OnBackClickListener when one is set and otherwise finish the hosting
 * Activity; right-text clicks go only to their own listener.
 */
package com.valletix.appteacher.widgets;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valletix.appteacher.R;
import com.jalrorix.util.Utils;

public class CTitleView extends RelativeLayout {
    private TextView titleView;
    private TextView rightTextView;
    private ImageView backButton;
    private View statusBarSpace;
    private OnBackClickListener backClickListener;
    private OnRightTextClickListener rightTextClickListener;

    public CTitleView(Context context) {
        this(context, null);
    }

    public CTitleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CTitleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(final Context context, AttributeSet attrs) {
        // Attaches the layout to this view (attachToRoot true), so the findViewById calls below
        // search its inflated children.
        LayoutInflater.from(context).inflate(R.layout.title_bar_status_layout, this, true);
        titleView = findViewById(R.id.tv_title);
        rightTextView = findViewById(R.id.tv_right);
        backButton = findViewById(R.id.iv_back);

        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.CTitleView);
        // 标题
        String title = array.getString(R.styleable.CTitleView_ct_title);
        // A missing or empty title is ignored, so the text from the layout stays.
        setTitle(title);

        String rightText = array.getString(R.styleable.CTitleView_ct_right_text);
        setRightText(rightText);

        // 设置点击事件
        backButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing happens when the context is not an Activity, even if a back listener has
                // been set.
                if ((context instanceof Activity)) {
                    if(backClickListener!= null){
                        backClickListener.onBackClick();
                    }else{
                        ((Activity) context).finish();
                    }
                }
            }
        });

        // 是否为状态栏预留高度
        boolean statusBarEnable = array.getBoolean(R.styleable.CTitleView_ct_fit_status_bar,false);
        // The spacer is sized only when the attribute is true; otherwise it keeps the height given
        // in the layout.
        if (statusBarEnable) {
            adjustStatusBar();
        }

        Drawable backIcon = array.getDrawable(R.styleable.CTitleView_ct_back_icon);
        if (backIcon != null) {
            // A ct_back_icon drawable replaces the layout's default icon here.
            backButton.setImageDrawable(backIcon);
        }

        boolean lightMode = array.getBoolean(R.styleable.CTitleView_ct_light, false);

        // setLight sets the back icon resource itself, so it replaces any ct_back_icon drawable
        // applied just above.
        setLight(lightMode);

        rightTextView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(rightTextClickListener!= null){
                    rightTextClickListener.onRightTextClick();
                }
            }
        });

        // Recycled only after the last attribute read; reading the TypedArray afterwards would not
        // be allowed.
        array.recycle();
    }

    public void setTitle(String title) {
        // Null or empty input leaves the current text unchanged, so these setters cannot be used
        // to clear the text.
        if(!TextUtils.isEmpty(title)){
            titleView.setText(title);
        }
    }

    public void setRightText(String rightText){
        if (!TextUtils.isEmpty(rightText)) {
            rightTextView.setText(rightText);
        }
    }

    public void setOnBackClickListener(OnBackClickListener backClickListener){
        this.backClickListener = backClickListener;
    }

    public void setOnRightTextClickListener(OnRightTextClickListener rightTextClickListener){
        this.rightTextClickListener = rightTextClickListener;
    }

    /**
     * 为 true 时使用白色返回图标和文字、透明背景，否则使用深色文字、白色背景
     */
    public void setLight(boolean light) {
        if (light) {
            backButton.setImageResource(R.drawable.ic_arrow_back_white);
            titleView.setTextColor(0xffffffff);
            rightTextView.setTextColor(0xffffffff);
            // The divider line is hidden in light mode and shown in dark mode, matching the
            // transparent versus white background.
            findViewById(R.id.view_line).setVisibility(View.GONE);
            setBackgroundColor(Color.TRANSPARENT);
        } else {
            backButton.setImageResource(R.drawable.ic_arrow_back_black);
            findViewById(R.id.view_line).setVisibility(View.VISIBLE);
            titleView.setTextColor(0xff333333);
            rightTextView.setTextColor(0xff333333);
            setBackgroundColor(Color.WHITE);
        }
    }

    public void adjustStatusBar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            statusBarSpace = findViewById(R.id.status_bar_space);
            // Sets the spacer's height in place through its existing layout params, using the
            // height from Utils.getStatusBarHeight. Below KITKAT the spacer keeps its layout
            // height.
            statusBarSpace.getLayoutParams().height = Utils.getStatusBarHeight(getContext());
        }
    }

    public void setBackVisiable(int visiable){
        backButton.setVisibility(visiable);
        // Clickability follows visibility, so both INVISIBLE and GONE also stop back clicks.
        backButton.setClickable(visiable == View.VISIBLE);
    }

    public interface OnBackClickListener {
        void onBackClick();
    }

    public interface OnRightTextClickListener {
        void onRightTextClick();
    }
}
