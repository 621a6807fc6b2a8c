/*
 * Subclasses NiceDialog only to narrow its builder-style setters. Each override calls the
 * superclass setter and returns this as a JalrorixNiceDialog, so a chain from init() through
 * show() keeps this type without casts. show(manager) ends the chain by adding the dialog through
 * that FragmentManager and still returns the same object, which the caller can keep to close it
 * later.
 */
package com.jalrorix.commonlib.dialog;

import android.support.v4.app.FragmentManager;

import com.othershe.nicedialog.NiceDialog;
import com.othershe.nicedialog.ViewConvertListener;

/**
 * NiceDialog whose setters all return JalrorixNiceDialog, so a chain started with init() can be
 * kept (or cast back) as this type, e.g. to call dismissAllowingStateLoss() later.
 */
public class JalrorixNiceDialog extends NiceDialog {

    /**
     * Each call returns a new, unconfigured dialog; nothing is shared between chains.
     */
    public static JalrorixNiceDialog init() {
        return new JalrorixNiceDialog();
    }

    @Override
    public JalrorixNiceDialog setLayoutId(int layoutId) {
        super.setLayoutId(layoutId);
        return this;
    }

    @Override
    public JalrorixNiceDialog setConvertListener(ViewConvertListener convertListener) {
        super.setConvertListener(convertListener);
        return this;
    }

    @Override
    public JalrorixNiceDialog setOutCancel(boolean outCancel) {
        super.setOutCancel(outCancel);
        return this;
    }

    @Override
    public JalrorixNiceDialog setWidth(int width) {
        super.setWidth(width);
        return this;
    }

    @Override
    public JalrorixNiceDialog setHeight(int height) {
        super.setHeight(height);
        return this;
    }

    @Override
    public JalrorixNiceDialog setMargin(int margin) {
        super.setMargin(margin);
        return this;
    }

    @Override
    public JalrorixNiceDialog setDimAmount(float dimAmount) {
        super.setDimAmount(dimAmount);
        return this;
    }

    @Override
    public JalrorixNiceDialog setAnimStyle(int animStyle) {
        super.setAnimStyle(animStyle);
        return this;
    }

    @Override
    public JalrorixNiceDialog show(FragmentManager manager) {
        super.show(manager);
        return this;
    }
}
