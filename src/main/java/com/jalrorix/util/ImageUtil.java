/*
 * Loads, scales and saves bitmaps. Decoding reads the file twice: the first pass gets only the
 * size, calculateInSampleSize turns it into a power-of-two sampling factor, and the second pass
 * decodes at that reduced size to save memory. zoomBitmap scales an already decoded bitmap.
 * compressBmpToFile writes one out, logging instead of throwing.
 */
package com.jalrorix.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ImageUtil {

    /**
     * Decodes the image file, subsampled by the largest power of two that keeps it at least
     * reqWidth x reqHeight. null when the file cannot be decoded.
     */
    public static Bitmap decodeSampledBitmapFromFile(String path, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, only outWidth and outHeight are filled in and no pixels are
        // allocated.
        BitmapFactory.decodeFile(path, options);
        // An undecodable file leaves the bounds at -1, so the factor stays 1 and the second decode
        // returns null.
        options.inSampleSize = calculateInSampleSize(options.outWidth, options.outHeight, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    /** Decodes the image file subsampled so that it stays at least maxSize on each side (see above). */
    public static Bitmap decodeBitmapFromFile(String path, int maxSize) {
        return decodeSampledBitmapFromFile(path, maxSize, maxSize);
    }

    private static int calculateInSampleSize(int width, int height, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        if (reqWidth <= 0 || reqHeight <= 0) {
            return inSampleSize;
        }
        // Doubles while both halved sides still reach the request. Example: 4000x3000 with a
        // request of 1000x1000 gives 2, since a factor of 4 would leave only 750 rows.
        while (width / (inSampleSize * 2) >= reqWidth && height / (inSampleSize * 2) >= reqHeight) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }

    /**
     * Scales bitmap down, keeping its aspect ratio, to fit within maxWidth x maxHeight; a bitmap that
     * already fits is returned as is. filter selects bilinear filtering. null stays null.
     */
    public static Bitmap zoomBitmap(Bitmap bitmap, int maxWidth, int maxHeight, boolean filter) {
        if (bitmap == null || maxWidth <= 0 || maxHeight <= 0) {
            return bitmap;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // The smaller ratio makes both sides fit. Example: 1920x1080 into 1280x720 gives 0.667 and
        // so 1280x720.
        float scale = Math.min((float) maxWidth / width, (float) maxHeight / height);
        if (scale >= 1f) {
            return bitmap;
        }
        // max(1, …) keeps a very thin bitmap from rounding to a zero side, which
        // createScaledBitmap rejects. The original bitmap is not recycled here.
        int newWidth = Math.max(1, Math.round(width * scale));
        int newHeight = Math.max(1, Math.round(height * scale));
        return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, filter);
    }

    /** Writes bitmap as JPEG of the given quality (0-100) to file. */
    public static void compressBmpToFile(Bitmap bitmap, int quality, File file) {
        compressBmpToFile(bitmap, Bitmap.CompressFormat.JPEG, quality, file);
    }

    /**
     * Writes bitmap in the given format and quality to file, creating its folder. Failures are
     * logged; the caller can tell by the file's absence or size.
     */
    public static void compressBmpToFile(Bitmap bitmap, Bitmap.CompressFormat format, int quality, File file) {
        if (bitmap == null || file == null) {
            return;
        }
        File dir = file.getParentFile();
        if (dir != null && !dir.exists() && !dir.mkdirs()) {
            Logger.e("ImageUtil", "cannot create " + dir);
            return;
        }
        // try-with-resources closes the stream on every path, including a failed compress.
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(format, quality, out);
            out.flush();
        } catch (IOException e) {
            Logger.e("ImageUtil", e, "compressBmpToFile " + file);
        }
    }
}
