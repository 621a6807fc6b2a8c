// Stand-in for the NiceDialog library (com.othershe:NiceDialog 1.1.x, package com.othershe.nicedialog),
// which no registry serves: the DialogFragment base that sizes, dims and animates its window.
package com.othershe.nicedialog;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StyleRes;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

/**
 * A support DialogFragment whose content view comes from {@link #intLayoutId()} and is handed to
 * {@link #convertView(ViewHolder, BaseNiceDialog)} once inflated. Width, height and margin are in
 * dp: a width of 0 fills the screen width less the margin on each side, a height of 0 wraps the
 * content.
 */
public abstract class BaseNiceDialog extends DialogFragment {

    private static final String KEY_MARGIN = "nice_margin";
    private static final String KEY_WIDTH = "nice_width";
    private static final String KEY_HEIGHT = "nice_height";
    private static final String KEY_DIM = "nice_dim_amount";
    private static final String KEY_OUT_CANCEL = "nice_out_cancel";
    private static final String KEY_ANIM = "nice_anim_style";

    private int margin;
    private int width;
    private int height;
    private float dimAmount = 0.5f;
    private boolean outCancel = true;
    @StyleRes
    private int animStyle;
    /** Set by show() until the fragment is detached, so a second show() before the add runs is ignored. */
    private boolean addRequested;

    @LayoutRes
    public abstract int intLayoutId();

    public abstract void convertView(ViewHolder holder, BaseNiceDialog dialog);

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, getTheme());
        if (savedInstanceState != null) {
            margin = savedInstanceState.getInt(KEY_MARGIN);
            width = savedInstanceState.getInt(KEY_WIDTH);
            height = savedInstanceState.getInt(KEY_HEIGHT);
            dimAmount = savedInstanceState.getFloat(KEY_DIM, 0.5f);
            outCancel = savedInstanceState.getBoolean(KEY_OUT_CANCEL, true);
            animStyle = savedInstanceState.getInt(KEY_ANIM);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(intLayoutId(), container, false);
        convertView(ViewHolder.create(view), this);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        applyWindowParams();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        addRequested = false;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_MARGIN, margin);
        outState.putInt(KEY_WIDTH, width);
        outState.putInt(KEY_HEIGHT, height);
        outState.putFloat(KEY_DIM, dimAmount);
        outState.putBoolean(KEY_OUT_CANCEL, outCancel);
        outState.putInt(KEY_ANIM, animStyle);
    }

    private void applyWindowParams() {
        setCancelable(outCancel);
        if (getDialog() == null) {
            return;
        }
        getDialog().setCanceledOnTouchOutside(outCancel);
        Window window = getDialog().getWindow();
        if (window == null) {
            return;
        }
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.dimAmount = dimAmount;
        if (dimAmount > 0f) {
            lp.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        } else {
            lp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        }
        // Gravity is always centre here; the NiceDialog library also offers setShowBottom, which
        // places the dialog at the bottom of the screen.
        lp.gravity = Gravity.CENTER;
        if (width == 0) {
            DisplayMetrics dm = getResources().getDisplayMetrics();
            lp.width = Math.max(0, dm.widthPixels - 2 * dp2px(margin));
        } else {
            lp.width = dp2px(width);
        }
        lp.height = height == 0 ? WindowManager.LayoutParams.WRAP_CONTENT : dp2px(height);
        if (animStyle != 0) {
            lp.windowAnimations = animStyle;
        }
        window.setAttributes(lp);
    }

    private int dp2px(int dp) {
        return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics()) + 0.5f);
    }

    public BaseNiceDialog setMargin(int margin) {
        this.margin = margin;
        return this;
    }

    public BaseNiceDialog setWidth(int width) {
        this.width = width;
        return this;
    }

    public BaseNiceDialog setHeight(int height) {
        this.height = height;
        return this;
    }

    public BaseNiceDialog setDimAmount(float dimAmount) {
        this.dimAmount = dimAmount;
        return this;
    }

    public BaseNiceDialog setOutCancel(boolean outCancel) {
        this.outCancel = outCancel;
        return this;
    }

    public BaseNiceDialog setAnimStyle(@StyleRes int animStyle) {
        this.animStyle = animStyle;
        return this;
    }

    /**
     * Adds the dialog to the manager (allowing state loss, so a call after onSaveInstanceState
     * does not throw). A dialog that is already added (or about to be) stays as it is.
     */
    public BaseNiceDialog show(FragmentManager manager) {
        if (!isAdded() && !addRequested) {
            addRequested = true;
            manager.beginTransaction()
                    .add(this, getClass().getName() + "@" + System.identityHashCode(this))
                    .commitAllowingStateLoss();
        }
        return this;
    }
}
