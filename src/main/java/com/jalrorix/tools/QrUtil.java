package com.jalrorix.tools;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.google.zxing.ChecksumException;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.b;
import com.google.zxing.common.i;
import com.google.zxing.f;
import com.google.zxing.h;
import com.google.zxing.qrcode.a_2;
import com.jalrorix.util.ImageUtil;

public class QrUtil {

    public static String getStringFromQRCode(String qrPath) {
        h result = null;
        String qrcode = "";
        try {
            Bitmap bitmap = ImageUtil.decodeBitmapFromFile(qrPath, 800);
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            int[] pixels = new int[width * height];
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
            f source = new f(width, height, pixels);
            b easyToDeal = new b(new i(source));
            a_2 reader = new a_2();
            result = reader.a(easyToDeal);
            if (result != null && !TextUtils.isEmpty(result.a())) {
                qrcode = result.a();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return qrcode;
    }

    public static String getStringFromQRCode(Bitmap bitmap) {
        h result = null;
        String qrcode = "";
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        f source = new f(width,
                height, pixels);
        b easyToDeal = new b(
                new i(source));
        a_2 reader = new a_2();
        try {
            result = reader.a(easyToDeal);
        } catch (NotFoundException | FormatException | ChecksumException e) {
            e.printStackTrace();
        }
        if (result != null && !TextUtils.isEmpty(result.a())) {
            qrcode = result.a();
        }
        return qrcode;
    }
}
