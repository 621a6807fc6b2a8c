/*
 * Stand-in for the face-detection SDK (Face++ / Megvii, an outside library that no registry serves) that
 * com.jalrorix.tools.FaceppUtil hands camera frames to. It finds faces in NV21 frames with a small,
 * deterministic detector over the luminance plane: a face is a blob that stands out from the background
 * (mean luma differs by more than BLOB_THRESHOLD), of face-like shape, with a dark-light-dark pattern
 * (two eyes and the skin between them) across its eye band. For tests, frame(...) builds NV21 frames with
 * or without such a face.
 */
package standin.face;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class FaceSdk {

    /** How far (in luma) a face must stand out from the background. */
    private static final int BLOB_THRESHOLD = 40;
    /** How much darker than the skin beside them the eyes must be. */
    private static final int EYE_THRESHOLD = 40;
    /** Grid cells across the shorter side of the frame. */
    private static final int GRID = 48;

    private static final int BACKGROUND_LUMA = 50;
    private static final int SKIN_LUMA = 190;
    private static final int EYE_LUMA = 30;

    private FaceSdk() {
    }

    /**
     * Faces in an NV21 frame, largest first, in the coordinates of the upright picture: the frame turned
     * clockwise by rotation (0, 90, 180, 270) degrees, so for 90/270 the picture is height x width.
     * Returns an empty list when there is no face or the data is too short for width x height.
     */
    public static List<Rect> detect(byte[] nv21, int width, int height, int rotation) {
        List<Rect> faces = new ArrayList<>();
        if (nv21 == null || width <= 0 || height <= 0 || nv21.length < width * height) {
            return faces;
        }
        boolean swap = rotation == 90 || rotation == 270;
        int w = swap ? height : width;
        int h = swap ? width : height;
        int[] luma = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                luma[y * w + x] = nv21[sensorIndex(x, y, width, height, rotation)] & 0xff;
            }
        }
        // Mean luma per grid cell.
        int cell = Math.max(2, Math.min(w, h) / GRID);
        int gw = w / cell;
        int gh = h / cell;
        if (gw < 3 || gh < 3) {
            return faces;
        }
        int[] grid = new int[gw * gh];
        for (int gy = 0; gy < gh; gy++) {
            for (int gx = 0; gx < gw; gx++) {
                int sum = 0;
                for (int y = gy * cell; y < (gy + 1) * cell; y++) {
                    for (int x = gx * cell; x < (gx + 1) * cell; x++) {
                        sum += luma[y * w + x];
                    }
                }
                grid[gy * gw + gx] = sum / (cell * cell);
            }
        }
        // Background: the mean of the outer ring of cells.
        long border = 0;
        int borderCells = 0;
        for (int gy = 0; gy < gh; gy++) {
            for (int gx = 0; gx < gw; gx++) {
                if (gx == 0 || gy == 0 || gx == gw - 1 || gy == gh - 1) {
                    border += grid[gy * gw + gx];
                    borderCells++;
                }
            }
        }
        int background = (int) (border / borderCells);
        boolean[] mask = new boolean[gw * gh];
        for (int i = 0; i < mask.length; i++) {
            mask[i] = Math.abs(grid[i] - background) > BLOB_THRESHOLD;
        }
        // Each 4-connected blob is a candidate; its bounding box must look like a face.
        boolean[] seen = new boolean[gw * gh];
        int[] queue = new int[gw * gh];
        for (int start = 0; start < mask.length; start++) {
            if (!mask[start] || seen[start]) {
                continue;
            }
            int head = 0;
            int tail = 0;
            queue[tail++] = start;
            seen[start] = true;
            int minX = gw;
            int minY = gh;
            int maxX = -1;
            int maxY = -1;
            while (head < tail) {
                int i = queue[head++];
                int gx = i % gw;
                int gy = i / gw;
                minX = Math.min(minX, gx);
                maxX = Math.max(maxX, gx);
                minY = Math.min(minY, gy);
                maxY = Math.max(maxY, gy);
                int[] next = {gx > 0 ? i - 1 : -1, gx < gw - 1 ? i + 1 : -1, gy > 0 ? i - gw : -1, gy < gh - 1 ? i + gw : -1};
                for (int n : next) {
                    if (n >= 0 && mask[n] && !seen[n]) {
                        seen[n] = true;
                        queue[tail++] = n;
                    }
                }
            }
            int bw = maxX - minX + 1;
            int bh = maxY - minY + 1;
            float ratio = bh * 1f / bw;
            if (bw < 4 || bh < 4 || tail < bw * bh / 2 || ratio < 0.8f || ratio > 2.2f) {
                continue;
            }
            Rect box = new Rect(minX * cell, minY * cell, (maxX + 1) * cell, (maxY + 1) * cell);
            if (hasEyes(luma, w, box)) {
                faces.add(box);
            }
        }
        Collections.sort(faces, new Comparator<Rect>() {
            @Override
            public int compare(Rect a, Rect b) {
                return b.width() * b.height() - a.width() * a.height();
            }
        });
        return faces;
    }

    /** Whether some row of the box's eye band (25%..55% of its height) runs dark, light, dark. */
    private static boolean hasEyes(int[] luma, int w, Rect box) {
        int bw = box.width();
        int bh = box.height();
        int leftFrom = box.left + bw * 10 / 100;
        int leftTo = box.left + bw * 45 / 100;
        int midFrom = box.left + bw * 44 / 100;
        int midTo = box.left + bw * 56 / 100;
        int rightFrom = box.left + bw * 55 / 100;
        int rightTo = box.left + bw * 90 / 100;
        for (int y = box.top + bh * 25 / 100; y < box.top + bh * 55 / 100; y++) {
            int row = y * w;
            int leftMin = 255;
            for (int x = leftFrom; x < leftTo; x++) {
                leftMin = Math.min(leftMin, luma[row + x]);
            }
            int rightMin = 255;
            for (int x = rightFrom; x < rightTo; x++) {
                rightMin = Math.min(rightMin, luma[row + x]);
            }
            int mid = 0;
            for (int x = midFrom; x < midTo; x++) {
                mid = Math.max(mid, luma[row + x]);
            }
            if (mid - leftMin > EYE_THRESHOLD && mid - rightMin > EYE_THRESHOLD) {
                return true;
            }
        }
        return false;
    }

    /**
     * Index in the frame's Y plane of the pixel that lands at (x, y) of the upright picture after the
     * frame (width x height) is turned clockwise by rotation degrees.
     */
    private static int sensorIndex(int x, int y, int width, int height, int rotation) {
        switch (rotation) {
            case 90:
                return (height - 1 - x) * width + y;
            case 180:
                return (height - 1 - y) * width + (width - 1 - x);
            case 270:
                return x * width + (width - 1 - y);
            default:
                return y * width + x;
        }
    }

    /** For tests: a width x height NV21 frame (rotation 0) with a centred face, or an empty scene. */
    public static byte[] frame(int width, int height, boolean withFace) {
        return frame(width, height, withFace, 0);
    }

    /**
     * For tests: a width x height NV21 frame which, turned clockwise by rotation degrees, shows a centred
     * upright face (about 45% of the picture's height) or, without a face, an empty scene.
     */
    public static byte[] frame(int width, int height, boolean withFace, int rotation) {
        Rect face = null;
        if (withFace) {
            boolean swap = rotation == 90 || rotation == 270;
            int w = swap ? height : width;
            int h = swap ? width : height;
            int fh = h * 45 / 100;
            int fw = Math.min(w * 9 / 10, fh * 3 / 4);
            face = new Rect((w - fw) / 2, (h - fh) / 2, (w + fw) / 2, (h + fh) / 2);
        }
        return frame(width, height, face, rotation);
    }

    /**
     * For tests: a width x height NV21 frame which, turned clockwise by rotation degrees, shows an upright
     * face filling the oval inside face (coordinates of the upright picture); null gives an empty scene.
     */
    public static byte[] frame(int width, int height, Rect face, int rotation) {
        boolean swap = rotation == 90 || rotation == 270;
        int w = swap ? height : width;
        int h = swap ? width : height;
        byte[] nv21 = new byte[width * height * 3 / 2];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // A slightly lit background, brighter to the right.
                int value = BACKGROUND_LUMA + x * 20 / w;
                if (face != null && inOval(x, y, face.exactCenterX(), face.exactCenterY(), face.width() / 2f, face.height() / 2f)) {
                    value = SKIN_LUMA;
                    float ex = face.width() * 0.11f;
                    float ey = face.height() * 0.06f;
                    float eyeY = face.top + face.height() * 0.38f;
                    if (inOval(x, y, face.left + face.width() * 0.30f, eyeY, ex, ey)
                            || inOval(x, y, face.left + face.width() * 0.70f, eyeY, ex, ey)
                            || inOval(x, y, face.exactCenterX(), face.top + face.height() * 0.75f, face.width() * 0.18f, face.height() * 0.04f)) {
                        value = EYE_LUMA;
                    }
                }
                nv21[sensorIndex(x, y, width, height, rotation)] = (byte) value;
            }
        }
        // Neutral chroma.
        for (int i = width * height; i < nv21.length; i++) {
            nv21[i] = (byte) 128;
        }
        return nv21;
    }

    private static boolean inOval(int x, int y, float cx, float cy, float rx, float ry) {
        if (rx <= 0 || ry <= 0) {
            return false;
        }
        float dx = (x + 0.5f - cx) / rx;
        float dy = (y + 0.5f - cy) / ry;
        return dx * dx + dy * dy <= 1f;
    }
}
