/*
 * Composes share images onto bitmaps. getScreenShareFile scales a decoded picture to a fixed width
 * and stacks it above a scaled QR resource on a coloured background. It then writes the result to
 * a file in the public Downloads directory. drawCircleView crops a bitmap to a 200 by 200 circle,
 * which getRaceShareBitmap uses for the avatar it lays out, with the name and an optional score,
 * on a 750 by 1334 background.
 */
package com.jalrorix.wangxiao.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.os.Environment;
import android.support.annotation.ColorInt;
import android.text.TextPaint;
import android.text.TextUtils;

import com.jalrorix.util.ImageUtil;
import com.jalrorix.wangxiao.R;
import com.jalrorix.wangxiao.bean.Races;

import java.io.File;

public class BitmapUtil {
    private static final String TAG = BitmapUtil.class.getSimpleName();
    @ColorInt
    public static final int SCREEN_SHARE_BG_COLOR = 0xFFFFDDA6;
    private static final int margin = 18; //图片距离边框18像素
    /**
     * 1090 minus two 18 px margins leaves 1054 px for the picture.
     */
    private static final int contentDisplayWidth = 1090 - margin * 2; //图片显示的宽度
    private static final int bgDisplayWidth = 1090; //背景图显示的宽度
    private static final int qrCodeDisplayHeight = 214; //二维码显示高度

    /**
     * The picture is scaled to 1054 px wide, keeping its aspect ratio. For a 527 x 400 picture,
     * rate is 2.0, dh is 800 and totalHeight is 800 + 214 + 18 = 1032.
     */
    public static File getScreenShareFile(Context context, File contentFile) {
        Bitmap content = BitmapFactory.decodeFile(contentFile.getAbsolutePath());
        int width = content.getWidth();
        int height = content.getHeight();
        float rate = (float) contentDisplayWidth / width;
        int dh = (int) (rate * height);
        int totalHeight = dh + qrCodeDisplayHeight + margin;
        Bitmap src = BitmapFactory.decodeResource(context.getResources(), R.drawable.wx_screen_share_qrcode);
        Bitmap output = Bitmap.createBitmap(bgDisplayWidth, totalHeight, Bitmap.Config.ARGB_8888);
        Matrix contentMatrix = new Matrix();
        // Scaling comes before translating, so the 18 px offset is in output pixels and is not
        // scaled itself.
        contentMatrix.postScale(rate, rate);
        contentMatrix.postTranslate(margin, margin);

        Matrix matrix = new Matrix();
        // The QR image is stretched to the full 1090 px width, with its top just below the content
        // at dh + margin.
        float rate2 = (float) bgDisplayWidth / src.getWidth();
        matrix.postScale(rate2, rate2);
        matrix.postTranslate(0, dh + margin);
        Paint paint = new Paint();
        paint.setColor(SCREEN_SHARE_BG_COLOR);
        Canvas canvas = new Canvas(output);
        canvas.drawRect(0, 0, bgDisplayWidth, totalHeight, paint);
        canvas.drawBitmap(src, matrix, paint);
        canvas.drawBitmap(content, contentMatrix, paint);
        // Every call writes to the same file name, with quality 90.
        File screenShareFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "bdc_screen_share_bmp");
        ImageUtil.compressBmpToFile(output, 90, screenShareFile);
        return screenShareFile;
    }

    /**
     * Stretches the input to 200 x 200, ignoring its aspect ratio. It then paints a radius-100
     * circle at the centre with the bitmap as shader, so the corners of the new ARGB_8888 output
     * stay transparent.
     */
    public static Bitmap drawCircleView(Bitmap bitmap) {
        bitmap = Bitmap.createScaledBitmap(bitmap, 200, 200, true);

        Bitmap output = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(output);
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));

        canvas.drawCircle(100, 100, 100, paint);// 画圆形
        return output;
    }

    public static Bitmap getRaceShareBitmap(Context context, Bitmap logo, Races.Winner winner) {
        Bitmap icon;
        // Only a score of exactly 0 picks the second background. Any other score, negative
        // included, uses the first and later draws the score block.
        if (winner.reward.score==0) {//0积分，没有+gain
            icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.wx_race_share_bg2).copy(Bitmap.Config.ARGB_8888, true);
        }else{
            icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.wx_race_share_bg).copy(Bitmap.Config.ARGB_8888, true);
        }
        // Later positions are fractions of 750 x 1334. At this size, 278 / 750 of the width is
        // simply 278 px.
        Bitmap dst = Bitmap.createScaledBitmap(icon, 750, 1334, true);
        Canvas canvas = new Canvas(dst);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setTextSize(26);

        // The avatar side is 92 / 750 of the width, so 92 px, scaled down from the 200 px circle.
        Bitmap avatar = Bitmap.createScaledBitmap(drawCircleView(logo), dst.getWidth() * 92 / 750, dst.getWidth() * 92 / 750, true);

        Rect rect = new Rect(0, 0, avatar.getWidth(), avatar.getHeight());
        canvas.drawBitmap(avatar, rect, new Rect(
                        dst.getWidth() * 278 / 750, dst.getHeight() * 73 / 1334,
                        dst.getWidth() * 278 / 750 + avatar.getWidth(), dst.getHeight() * 73 / 1334 + avatar.getHeight()), paint
        );

        paint.setColor(Color.WHITE);
        paint.setTextSize(32);

        // drawText treats y as the baseline, so the name's baseline sits at (385, 136).
        int textY = dst.getHeight() * 136 / 1334;
        int textX = dst.getWidth() * 385 / 750;

        if(!TextUtils.isEmpty(winner.name)) {
            canvas.drawText(winner.name, textX, textY, paint);
        }

        if (winner.reward.score!=0) {
            paint.setColor(0xFF00B9FF);

            paint.setTextSize(60);
            textY = dst.getHeight() * 512 / 1334;
            textX = dst.getWidth() * 172 / 750;
            canvas.drawText("获得", textX, textY, paint);

            textY = dst.getHeight() * 513 / 1334;
            textX = dst.getWidth() * 309 / 750;
            paint.setFakeBoldText(true);
            String textGet = String.valueOf(winner.reward.score);
            // Shorter scores start further right: one digit at x 352, two digits at 329, and three
            // or more keep 309.
            if (textGet.length()==1){
                textX= dst.getWidth() * 352 / 750;}
            else if (textGet.length()==2){
                    textX= dst.getWidth() * 329 / 750;
                }

            // 缩小字号直到分数文字不超过限定宽度
            int textSize = 73;
            TextPaint textPaint = new TextPaint(paint);
            textPaint.setTextSize(textSize);
            // The width is measured on a TextPaint copy that includes fake bold, so paint changes
            // only once the size is found. The limit is 130 px, and at size 0 the measured width
            // would be 0, which ends the loop.
            while (textPaint.measureText(textGet) > dst.getWidth() * 130 / 750) {
                textSize--;
                textPaint.setTextSize(textSize);
            }
            paint.setTextSize(textSize);
            canvas.drawText(textGet, textX, textY, paint);

            // The unit text goes back to size 60 without bold, on the same baseline as the first
            // label.
            textY = dst.getHeight() * 512 / 1334;
            textX = dst.getWidth() * 452 / 750;
            paint.setTextSize(60);
            paint.setFakeBoldText(false);
            canvas.drawText("学分", textX, textY, paint);
        }

        return dst;
    }
}
