/*
 * Builds and shows the common layer's dialogs: two AlertDialog forms (one for touch screens, one
 * for TV remotes), a NiceDialog card with up to six buttons, and an option list. Every entry point
 * returns without showing anything when the Activity is null or finishing. AlertDialog buttons go
 * through bindButton, which replaces a button's own click handling after show(), so each click
 * closes the dialog and then runs the caller's listener. The methods keep no state between calls;
 * only the fixed button id table is shared.
 */
package com.jalrorix.commonlib.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrorix.commonlib.R;
import com.jalrorix.tools.GlideUtil;
import com.othershe.nicedialog.BaseNiceDialog;
import com.othershe.nicedialog.ViewConvertListener;
import com.othershe.nicedialog.ViewHolder;

import java.util.ArrayList;
import java.util.List;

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
        // A late call, such as a reply arriving while the screen closes, shows nothing here.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // An empty or null title leaves the title area out, while the message is skipped only when
        // null, so an empty message is still set.
        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }
        if (msg != null) {
            builder.setMessage(msg);
        }
        // The real handlers are put on the buttons after show(), so that they run after dismiss.
        if (leftText != null) {
            // A null listener still makes the builder create the button, which bindButton later
            // takes over.
            builder.setNegativeButton(leftText, null);
        }
        if (rightText != null) {
            builder.setPositiveButton(rightText, null);
        }
        final AlertDialog dialog = builder.create();
        // bindButton closes with dismiss(), so this listener runs on every close, whether from a
        // button, the back key or an outside tap.
        if (dismissListener != null) {
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface d) {
                    // The listener needs a View, so the window's decor view stands for the dialog,
                    // or null when the dialog has no window.
                    View decor = dialog.getWindow() != null ? dialog.getWindow().getDecorView() : null;
                    dismissListener.onClick(decor);
                }
            });
        }
        // getButton returns the buttons only once show() has built the dialog's views, so the
        // binding must come after this call.
        dialog.show();
        bindButton(dialog, AlertDialog.BUTTON_NEGATIVE, leftText, leftListener);
        bindButton(dialog, AlertDialog.BUTTON_POSITIVE, rightText, rightListener);
    }

    /**
     * Setting the button's click listener replaces the dialog's own handling, which also drops its
     * automatic close; that is why dismiss() is called here. It does nothing for a button the
     * builder never got (null text) or that the dialog lacks.
     */
    private static void bindButton(final AlertDialog dialog, int which, String text, final View.OnClickListener listener) {
        Button button = dialog.getButton(which);
        if (text == null || button == null) {
            return;
        }
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog closes on every click, even when listener is null.
                dialog.dismiss();
                if (listener != null) {
                    listener.onClick(v);
                }
            }
        });
    }

    /**
     * Button views in display order; index / 3 picks the row, so indexes 0–2 form the first row
     * and 3–5 the second.
     */
    private static final int[] SIX_BUTTON_IDS = {R.id.base_dialog_btn1, R.id.base_dialog_btn2, R.id.base_dialog_btn3,
            R.id.base_dialog_btn4, R.id.base_dialog_btn5, R.id.base_dialog_btn6};

    /**
     * Shows a card with a round head image (headImgUrl, placeholderRes while loading or when it
     * fails), a title and a subtitle line (left out when empty), and up to six buttons, three a
     * row: button i reads labels[i] and runs listeners[i] after closing the dialog. A null label
     * (or one past the end) leaves its place out. outCancel: a tap outside or the back key closes
     * it. Returns the dialog (to close it later), or null for a finishing activity.
     */
    public static BaseNiceDialog showTwoLineSixBtnDialog(final FragmentActivity activity, final String title, final String subTitle,
                                                         final String[] labels, final View.OnClickListener[] listeners,
                                                         boolean outCancel, final String headImgUrl, final int placeholderRes) {
        // Callers that keep the returned dialog must handle null here.
        if (activity == null || activity.isFinishing()) {
            return null;
        }
        return JalrorixNiceDialog.init()
                .setLayoutId(R.layout.base_dialog_two_line_six_btn)
                .setConvertListener(new ViewConvertListener() {
                    @Override
                    protected void convertView(ViewHolder holder, final BaseNiceDialog dialog) {
                        ImageView head = holder.getView(R.id.base_dialog_head);
                        // The head is hidden only when there is neither a URL nor a placeholder.
                        // With a placeholder and an empty URL, the call still goes to GlideUtil
                        // with that placeholder.
                        if (TextUtils.isEmpty(headImgUrl) && placeholderRes == 0) {
                            head.setVisibility(View.GONE);
                        } else {
                            GlideUtil.loadCircleImage(activity, head, headImgUrl, placeholderRes, placeholderRes);
                        }
                        setLine(holder.getView(R.id.base_dialog_title), title);
                        setLine(holder.getView(R.id.base_dialog_subtitle), subTitle);
                        // Marks which rows hold at least one label, so an empty row is hidden as a
                        // whole. For example, labels {null, null, null, "X"} hide row 1 and show
                        // row 2 with only its first button.
                        boolean[] rowUsed = new boolean[2];
                        for (int i = 0; i < SIX_BUTTON_IDS.length; i++) {
                            TextView button = holder.getView(SIX_BUTTON_IDS[i]);
                            // A null or short labels or listeners array reads as null past its
                            // end, so the two arrays need not match in length.
                            String label = labels != null && i < labels.length ? labels[i] : null;
                            if (label == null) {
                                button.setVisibility(View.GONE);
                                continue;
                            }
                            rowUsed[i / 3] = true;
                            button.setText(label);
                            // Copied into a final local on each pass, so each click handler keeps
                            // its own listener.
                            final View.OnClickListener listener = listeners != null && i < listeners.length ? listeners[i] : null;
                            button.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // dismissAllowingStateLoss avoids the IllegalStateException
                                    // that a plain dismiss throws once the activity's state has
                                    // been saved.
                                    dialog.dismissAllowingStateLoss();
                                    if (listener != null) {
                                        listener.onClick(v);
                                    }
                                }
                            });
                        }
                        holder.getView(R.id.base_dialog_row1).setVisibility(rowUsed[0] ? View.VISIBLE : View.GONE);
                        holder.getView(R.id.base_dialog_row2).setVisibility(rowUsed[1] ? View.VISIBLE : View.GONE);
                    }
                })
                .setOutCancel(outCancel)
                .setWidth(300)
                .show(activity.getSupportFragmentManager());
    }

    /**
     * A null or empty text hides the line, so no blank gap is left.
     */
    private static void setLine(TextView view, String text) {
        view.setText(text);
        view.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }

    /**
     * The dialog for TV boxes, worked with the remote's keys: title, text and up to three
     * buttons (label1 on the left, label2 on the right, label3 in between; null leaves one out),
     * the first button focused. A button closes the dialog, then runs its listener; the back key
     * closes it and runs cancelListener (when not null).
     */
    public static void showOttDialog(Activity activity, String title, CharSequence text,
                                     String label1, View.OnClickListener l1, String label2, View.OnClickListener l2,
                                     String label3, View.OnClickListener l3, final View.OnClickListener cancelListener) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setCancelable(true);
        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }
        if (text != null) {
            builder.setMessage(text);
        }
        if (label1 != null) {
            builder.setNegativeButton(label1, null);
        }
        if (label2 != null) {
            builder.setPositiveButton(label2, null);
        }
        if (label3 != null) {
            builder.setNeutralButton(label3, null);
        }
        final AlertDialog dialog = builder.create();
        // Only the back key can cancel; taps outside the dialog are ignored.
        dialog.setCanceledOnTouchOutside(false);
        // Cancel fires for the back key but not for the buttons, because bindButton closes with
        // dismiss(). cancelListener therefore means the dialog was closed without a choice.
        if (cancelListener != null) {
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface d) {
                    View decor = dialog.getWindow() != null ? dialog.getWindow().getDecorView() : null;
                    cancelListener.onClick(decor);
                }
            });
        }
        dialog.show();
        bindButton(dialog, AlertDialog.BUTTON_NEGATIVE, label1, l1);
        bindButton(dialog, AlertDialog.BUTTON_POSITIVE, label2, l2);
        bindButton(dialog, AlertDialog.BUTTON_NEUTRAL, label3, l3);
        // Focus goes to the first button that exists in the order label1, label2, label3. For
        // example, with label1 null and label2 set, the right button gets focus.
        int[] order = {AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL};
        String[] labels = {label1, label2, label3};
        for (int i = 0; i < order.length; i++) {
            Button button = dialog.getButton(order[i]);
            if (labels[i] != null && button != null) {
                button.setFocusable(true);
                button.requestFocus();
                break;
            }
        }
    }

    /**
     * A list of options (titles); tapping option i closes the list and runs listeners.get(i)
     * (with the list view). The back key or a tap outside closes it without a choice.
     */
    public static void showOptionDialog(Activity activity, ArrayList<String> titles, final ArrayList<View.OnClickListener> listeners) {
        // Nothing is shown without at least one title. A null listener list becomes an empty one,
        // so every option then just closes the list.
        if (activity == null || activity.isFinishing() || titles == null || titles.isEmpty()) {
            return;
        }
        final List<View.OnClickListener> actions = listeners == null ? new ArrayList<View.OnClickListener>() : listeners;
        // A one-slot array lets the item handler reach the dialog, which does not exist yet when
        // the handler is created.
        final AlertDialog[] shown = new AlertDialog[1];
        shown[0] = new AlertDialog.Builder(activity)
                .setItems(titles.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // An option beyond the listener list, or with a null entry, only closes
                        // the list.
                        if (which >= 0 && which < actions.size() && actions.get(which) != null) {
                            actions.get(which).onClick(shown[0].getListView());
                        }
                    }
                })
                .create();
        shown[0].setCanceledOnTouchOutside(true);
        shown[0].show();
    }
}
