/*
 * Rotates YUV frames made of a width*height luma plane followed by a half-size plane of
 * interleaved two-byte chroma pairs. Each method allocates a new width*height*3/2 buffer and only
 * reads from the input. The 270-degree result comes from running the 90-degree and 180-degree
 * rotations in turn.
 */
package com.jalrorix.wangxiao.util;

public class YUVRotateUtils {

    /** 图像顺时针旋转90度 */
    public static byte[] degree90(byte[] data,int imageWidth,int imageHeight) {
        int length = imageWidth * imageHeight * 3 / 2;
        byte[] rotatedData = new byte[length];
        int index = 0;
        int halfPos = imageWidth * imageHeight;
        for (int x = 0; x < imageWidth; x++) {
            // Reading each source column from the bottom row up turns it into one output row,
            // which rotates the image clockwise.
            for (int y = imageHeight - 1; y >= 0; y--) {
                rotatedData[index++] = data[y * imageWidth + x];
            }
        }
        length --;
        // Chroma is filled from the end backwards; writing byte i before byte i-1 while counting
        // down keeps each pair's bytes in their original order.
        for (int i = imageWidth - 1; i > 0; i -= 2) {
            for (int j = 0; j < imageHeight / 2; j++) {
                rotatedData[length--] = data[halfPos + imageWidth * j + i];
                rotatedData[length--] = data[halfPos + imageWidth * j + i - 1];
            }
        }
        return rotatedData;
    }

    /** 图像旋转180度 */
    public static byte[] degree180(byte[] data, int imageWidth, int imageHeight) {
        int length = imageWidth * imageHeight * 3 / 2;
        byte[] rotatedData = new byte[length];
        int index = 0;
        int halfPos = imageWidth * imageHeight;

        for (int i = halfPos - 1; i >= 0; i--) {
            rotatedData[index++] = data[i];
        }
        length--;
        // Chroma pairs are taken from last to first, but each pair's bytes keep their order, so
        // pairs [a b][c d] become [c d][a b].
        for (; length >= halfPos; length -= 2) {
            rotatedData[index++] = data[length-1];
            rotatedData[index++] = data[length];
        }
        return rotatedData;
    }

    /** 顺时针旋转270度 */
    public static byte[] degree270(byte[] data, int imageWidth, int imageHeight) {
        byte[] rotatedData = new byte[imageWidth * imageHeight * 3 / 2];
        int flag = 0;
        if (imageWidth == 0 && imageHeight == 0){
            flag = 0;
        } else {
            flag = imageHeight >> 1;
        }

        int n = 0;
        int halfPos = imageWidth * imageHeight;
        for (int j = 0; j < imageWidth; j++) {
            int next = 0;
            for (int i = 0; i < imageHeight; i++) {
                rotatedData[n++] = data[next + j];
                next += imageWidth;
            }
        }
        for (int i = 0; i < imageWidth; i += 2) {
            int next = halfPos;
            for (int j = 0; j < flag; j++) {
                rotatedData[n] = data[next + i];
                rotatedData[n + 1] = data[next + i + 1];
                n += 2;
                next += imageWidth;
            }
        }

        // degree180 depends only on the total size, so the source width and height still fit the
        // buffer that degree90 has already rotated.
        return degree180(degree90(data, imageWidth, imageHeight), imageWidth, imageHeight);
    }
}
