// Stand-in for android-gif-drawable (pl.droidsonroids.gif.GifDrawable): the real class decodes in
// a native library that cannot load on the JVM. This one decodes the GIF in Java with Glide's
// gifdecoder (StandardGifDecoder, already a dependency) and plays it frame by frame on the main
// thread with the GIF's own frame delays, scaled by the speed, for the loop count.
package pl.droidsonroids.gif;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.support.annotation.NonNull;

import com.bumptech.glide.gifdecoder.GifDecoder;
import com.bumptech.glide.gifdecoder.StandardGifDecoder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class GifDrawable extends Drawable implements Animatable {

    /** Frames with no or a tiny delay are shown this long, as browsers do. */
    private static final int MIN_FRAME_DELAY_MS = 20;

    private final StandardGifDecoder decoder;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
    private final Runnable nextFrame = new Runnable() {
        @Override
        public void run() {
            showNextFrame();
        }
    };
    private Bitmap frame;
    private boolean running;
    private boolean recycled;
    private float speed = 1f;
    /** Times to play the animation; 0 plays it forever. */
    private int loopCount;
    private int loopsPlayed;

    /** Decodes a GIF from res/drawable or res/raw; IOException when it is not a readable GIF. */
    public GifDrawable(Resources res, int id) throws Resources.NotFoundException, IOException {
        this(readAll(res.openRawResource(id)));
    }

    private GifDrawable(byte[] data) throws IOException {
        decoder = new StandardGifDecoder(new SimpleBitmapProvider());
        int status = decoder.read(data);
        if (status != GifDecoder.STATUS_OK || decoder.getFrameCount() == 0) {
            decoder.clear();
            throw new IOException("not a readable GIF (decoder status " + status + ")");
        }
        loopCount = decoder.getTotalIterationCount();
        decoder.advance();
        frame = decoder.getNextFrame();
        if (frame == null) {
            decoder.clear();
            throw new IOException("the first GIF frame cannot be decoded");
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[16 * 1024];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    /** How many times the animation plays before it stops on its last frame; 0 = forever. */
    public void setLoopCount(int loopCount) {
        // Only negative counts are rejected in this stub, while the library's setLoopCount also
        // throws IllegalArgumentException for counts above 65535, the largest loop count a GIF can
        // hold.
        if (loopCount < 0) {
            throw new IllegalArgumentException("loopCount must be non-negative");
        }
        this.loopCount = loopCount;
    }

    /** Playback speed; 2 plays twice as fast. */
    public void setSpeed(float factor) {
        if (factor <= 0f || Float.isNaN(factor)) {
            throw new IllegalArgumentException("Speed factor is not positive");
        }
        speed = factor;
    }

    @Override
    public void start() {
        if (running || recycled) {
            return;
        }
        running = true;
        loopsPlayed = 0;
        scheduleNext();
    }

    @Override
    public void stop() {
        running = false;
        unscheduleSelf(nextFrame);
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    /** Frees the frames; the drawable draws nothing afterwards. */
    public void recycle() {
        stop();
        recycled = true;
        decoder.clear();
        if (frame != null) {
            frame.recycle();
            frame = null;
        }
    }

    public boolean isRecycled() {
        return recycled;
    }

    private void scheduleNext() {
        int delay = Math.max(MIN_FRAME_DELAY_MS, decoder.getNextDelay());
        scheduleSelf(nextFrame, SystemClock.uptimeMillis() + (long) (delay / speed));
    }

    private void showNextFrame() {
        if (!running || recycled) {
            return;
        }
        if (decoder.getCurrentFrameIndex() == decoder.getFrameCount() - 1) {
            loopsPlayed++;
            if (loopCount != 0 && loopsPlayed >= loopCount) {
                // The last loop is done: it stays on its last frame.
                running = false;
                return;
            }
        }
        decoder.advance();
        Bitmap next = decoder.getNextFrame();
        if (next != null) {
            Bitmap old = frame;
            frame = next;
            if (old != null && old != next) {
                old.recycle();
            }
            invalidateSelf();
        }
        scheduleNext();
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        if (frame != null && !recycled) {
            canvas.drawBitmap(frame, null, getBounds(), paint);
        }
    }

    @Override
    public int getIntrinsicWidth() {
        return decoder.getWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return decoder.getHeight();
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    /**
     * Gives the decoder plain new bitmaps and arrays; one byte and one int array that the decoder
     * hands back are kept for its next request.
     */
    private static final class SimpleBitmapProvider implements GifDecoder.BitmapProvider {
        private byte[] spareBytes;
        private int[] spareInts;

        @NonNull
        @Override
        public Bitmap obtain(int width, int height, @NonNull Bitmap.Config config) {
            return Bitmap.createBitmap(width, height, config);
        }

        @Override
        public void release(@NonNull Bitmap bitmap) {
            bitmap.recycle();
        }

        @NonNull
        @Override
        public byte[] obtainByteArray(int size) {
            byte[] bytes = spareBytes;
            if (bytes != null && bytes.length == size) {
                spareBytes = null;
                return bytes;
            }
            return new byte[size];
        }

        @Override
        public void release(@NonNull byte[] bytes) {
            spareBytes = bytes;
        }

        @NonNull
        @Override
        public int[] obtainIntArray(int size) {
            int[] ints = spareInts;
            if (ints != null && ints.length == size) {
                spareInts = null;
                return ints;
            }
            return new int[size];
        }

        @Override
        public void release(@NonNull int[] ints) {
            spareInts = ints;
        }
    }
}
