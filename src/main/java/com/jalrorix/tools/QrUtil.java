/*
 * Reads the text of a QR code with ZXing, from either an image file path or a Bitmap already in
 * memory. Both variants copy the bitmap's ARGB pixels into an int array, wrap it in an
 * RGBLuminanceSource, binarize it with HybridBinarizer and hand it to QRCodeReader. Neither
 * returns null: the empty string means no code was found, the code's text was empty, or decoding
 * failed.
 */
package com.jalrorix.tools;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.google.zxing.ChecksumException;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.qrcode.QRCodeReader;
import com.jalrorix.util.ImageUtil;

public class QrUtil {

    /**
     * Any exception thrown while loading the file or decoding is caught here, so the caller always
     * gets a String back and cannot tell a load failure from an image with no QR code.
     */
    public static String getStringFromQRCode(String qrPath) {
        Result result = null;
        String qrcode = "";
        try {
            Bitmap bitmap = ImageUtil.decodeBitmapFromFile(qrPath, 800);
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            // One int per pixel, and the stride passed to getPixels equals the width, so rows are
            // packed back to back; an 800x600 bitmap fills 480000 ints.
            int[] pixels = new int[width * height];
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
            RGBLuminanceSource source = new RGBLuminanceSource(width, height, pixels);
            BinaryBitmap easyToDeal = new BinaryBitmap(new HybridBinarizer(source));
            QRCodeReader reader = new QRCodeReader();
            result = reader.decode(easyToDeal);
            if (result != null && !TextUtils.isEmpty(result.getText())) {
                qrcode = result.getText();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return qrcode;
    }

    /**
     * Only ZXing's not-found, format and checksum exceptions are caught, so the bitmap must be
     * non-null; any other exception reaches the caller.
     */
    public static String getStringFromQRCode(Bitmap bitmap) {
        Result result = null;
        String qrcode = "";
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        RGBLuminanceSource source = new RGBLuminanceSource(width,
                height, pixels);
        BinaryBitmap easyToDeal = new BinaryBitmap(
                new HybridBinarizer(source));
        QRCodeReader reader = new QRCodeReader();
        try {
            result = reader.decode(easyToDeal);
        } catch (NotFoundException | FormatException | ChecksumException e) {
            e.printStackTrace();
        }
        // A null result and a decoded but empty text are both reported as the empty string.
        if (result != null && !TextUtils.isEmpty(result.getText())) {
            qrcode = result.getText();
        }
        return qrcode;
    }
}
