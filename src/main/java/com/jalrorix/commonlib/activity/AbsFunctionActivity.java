package com.jalrorix.commonlib.activity;

import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Toast;

/**
 * Base with the shared screen functions: toasts, button dialogs, status bar style, orientation and
 * the QR scanner.
 */
public abstract class AbsFunctionActivity extends AbsFoundationActivity {

    /**
     * Receives the text of a scanned code and its format name.
     */
    public interface ScannerCallback {
        void onScannerResult(String result, String format);
    }

    private Toast toast;

    public void toast(String msg) {
        if (toast != null) {
            toast.cancel();
        }
        toast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
        toast.show();
    }

    public void showDialog(String title, CharSequence text, String label1, View.OnClickListener l1) {
        showDialog(title, text, label1, l1, null, null, null, null, null);
    }

    public void showDialog(String title, CharSequence text, String label1, View.OnClickListener l1, View.OnClickListener dismiss) {
        showDialog(title, text, label1, l1, null, null, null, null, dismiss);
    }

    public void showDialog(String title, CharSequence text, String label1, View.OnClickListener l1, String label2, View.OnClickListener l2) {
        showDialog(title, text, label1, l1, label2, l2, null, null, null);
    }

    public void showDialog(String title, CharSequence text, String label1, View.OnClickListener l1, String label2, View.OnClickListener l2, View.OnClickListener dismiss) {
        showDialog(title, text, label1, l1, label2, l2, null, null, dismiss);
    }

    public void showDialog(String title, CharSequence text, String label1, View.OnClickListener l1, String label2, View.OnClickListener l2, String label3, View.OnClickListener l3) {
        showDialog(title, text, label1, l1, label2, l2, label3, l3, null);
    }

    /**
     * Shows a dialog with a button per non-null label, left to right. A button closes the dialog,
     * then runs its listener; dismiss runs when the dialog is cancelled.
     */
    public void showDialog(String title, CharSequence text, String label1, final View.OnClickListener l1, String label2, final View.OnClickListener l2, String label3, final View.OnClickListener l3, final View.OnClickListener dismiss) {
        if (isFinishing()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(title).setMessage(text);
        if (label1 != null) {
            builder.setNegativeButton(label1, clickOf(l1));
        }
        if (label2 != null) {
            builder.setPositiveButton(label2, clickOf(l2));
        }
        if (label3 != null) {
            builder.setNeutralButton(label3, clickOf(l3));
        }
        if (dismiss != null) {
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    dismiss.onClick(null);
                }
            });
        }
        builder.show();
    }

    private static DialogInterface.OnClickListener clickOf(final View.OnClickListener listener) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (listener != null) {
                    listener.onClick(null);
                }
            }
        };
    }

    /**
     * Dark status bar icons for light backgrounds (API 23 and later).
     */
    public void setDarkStatusIcon(boolean dark) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            View decor = getWindow().getDecorView();
            int flags = decor.getSystemUiVisibility();
            flags = dark ? flags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR : flags & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            decor.setSystemUiVisibility(flags);
        }
    }

    public void setOrientation(boolean portrait) {
        setOrientation(portrait ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

    public void setOrientation(int requestedOrientation) {
        setRequestedOrientation(requestedOrientation);
    }

    public boolean isPortrait() {
        return getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Opens the QR scanner; the decoded text reaches callback.
     */
    public void onStartScanner(ScannerCallback callback) {
        QrScanner.scan(this, callback);
    }
}
