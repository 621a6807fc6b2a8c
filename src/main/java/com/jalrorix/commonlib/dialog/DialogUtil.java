package com.jalrorix.commonlib.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

/**
 * Shared dialogs of the common layer.
 */
public class DialogUtil {

    private DialogUtil() {
    }

    /**
     * Shows a title/message dialog with a left (negative) and a right (positive) button; a button
     * is left out when its text is null. A click closes the dialog first and then runs the
     * button's listener (a null listener only closes). {@code dismissListener}, when not null,
     * runs whenever the dialog goes away: after a button click, on back or on an outside tap.
     * Nothing is shown for a finishing Activity.
     */
    public static void showButtonDialog(Activity activity, String title, String msg,
                                        String leftText, final View.OnClickListener leftListener,
                                        String rightText, final View.OnClickListener rightListener,
                                        final View.OnClickListener dismissListener) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }
        if (msg != null) {
            builder.setMessage(msg);
        }
        // The real handlers are put on the buttons after show(), so that they run after dismiss.
        if (leftText != null) {
            builder.setNegativeButton(leftText, null);
        }
        if (rightText != null) {
            builder.setPositiveButton(rightText, null);
        }
        final AlertDialog dialog = builder.create();
        if (dismissListener != null) {
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface d) {
                    View decor = dialog.getWindow() != null ? dialog.getWindow().getDecorView() : null;
                    dismissListener.onClick(decor);
                }
            });
        }
        dialog.show();
        bindButton(dialog, AlertDialog.BUTTON_NEGATIVE, leftText, leftListener);
        bindButton(dialog, AlertDialog.BUTTON_POSITIVE, rightText, rightListener);
    }

    private static void bindButton(final AlertDialog dialog, int which, String text, final View.OnClickListener listener) {
        Button button = dialog.getButton(which);
        if (text == null || button == null) {
            return;
        }
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (listener != null) {
                    listener.onClick(v);
                }
            }
        });
    }
}
