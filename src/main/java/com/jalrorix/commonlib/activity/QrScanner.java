/*
 * Takes one camera frame, decodes it with QrUtil and reports on the calling thread. A null frame
 * or an empty result only shows a toast; otherwise the callback always receives the text with the
 * format "QR_CODE".
 */
package com.jalrorix.commonlib.activity;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.jalrorix.tools.QrUtil;

import standin.device.CameraStandIn;

/**
 * The QR scanner: takes a frame from the camera and decodes it with ZXing; a code found goes to
 * the callback, otherwise the user is told.
 */
final class QrScanner {

    private QrScanner() {
    }

    static void scan(AbsFunctionActivity activity, AbsFunctionActivity.ScannerCallback callback) {
        Bitmap frame = CameraStandIn.capture();
        // A null frame is treated like an unreadable one: empty text, so only the toast appears.
        String text = frame == null ? "" : QrUtil.getStringFromQRCode(frame);
        if (TextUtils.isEmpty(text)) {
            activity.toast("未识别到二维码");
        } else {
            callback.onScannerResult(text, "QR_CODE");
        }
    }
}
