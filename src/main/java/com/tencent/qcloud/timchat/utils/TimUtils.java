/*
 * Builds and shows the chat's report-abuse dialog from a layout. It fills the reason list when the
 * dialog converts its view, and wires each row and the cancel button to dismiss the dialog. A
 * chosen reason reaches the caller's AbuseListener only after the dialog has been dismissed. The
 * method returns whatever show gives back for the dialog it opened.
 */
package com.tencent.qcloud.timchat.utils;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalrorix.commonlib.R;
import com.jalrorix.commonlib.dialog.JalrorixNiceDialog;
import com.othershe.nicedialog.BaseNiceDialog;
import com.othershe.nicedialog.ViewConvertListener;
import com.othershe.nicedialog.ViewHolder;

/**
 * Chat dialogs.
 */
public class TimUtils {

    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private TimUtils() {
    }

    /**
     * Receives the reason text exactly as it appears in the string array; this is the only value
     * the dialog passes back.
     */
    public interface AbuseListener {
        void onReportAbuse(String reason);
    }

    /**
     * Shows the list of report reasons (R.array.im_abuse_reasons); tapping one closes the dialog
     * and hands the reason to listener, "取消" only closes. The activity must be a
     * FragmentActivity.
     */
    public static BaseNiceDialog showChooseAbuseReasonDialog(Activity activity, final AbuseListener listener) {
        return JalrorixNiceDialog.init()
                .setLayoutId(R.layout.im_dialog_abuse_reason)
                .setConvertListener(new ViewConvertListener() {
                    @Override
                    protected void convertView(ViewHolder holder, final BaseNiceDialog dialog) {
                        ViewGroup reasons = holder.getView(R.id.im_abuse_reasons);
                        // The container is emptied first, so a repeated convertView on the same
                        // view does not append the reasons a second time.
                        reasons.removeAllViews();
                        LayoutInflater inflater = LayoutInflater.from(reasons.getContext());
                        for (final String reason : reasons.getResources().getStringArray(R.array.im_abuse_reasons)) {
                            // Inflated with the container as parent so the row gets its layout
                            // params, but not attached; addView below attaches it.
                            TextView item = (TextView) inflater.inflate(R.layout.im_item_abuse_reason, reasons, false);
                            item.setText(reason);
                            item.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Dismissing with state loss allowed keeps a tap that comes
                                    // after the activity saved its state from throwing. With a
                                    // null listener the tap only closes the dialog.
                                    dialog.dismissAllowingStateLoss();
                                    if (listener != null) {
                                        listener.onReportAbuse(reason);
                                    }
                                }
                            });
                            reasons.addView(item);
                        }
                        holder.setOnClickListener(R.id.im_abuse_cancel, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismissAllowingStateLoss();
                            }
                        });
                    }
                })
                .setOutCancel(true)
                .setMargin(40)
                .show(((FragmentActivity) activity).getSupportFragmentManager());
    }
}
