// Stand-in for Android-ScalableVideoView (com.yqritc.scalablevideoview.ScalableVideoView), which
// no registry serves: a TextureView that plays a video with android.media.MediaPlayer and scales
// it into the view as its ScalableType says.
package com.yqritc.scalablevideoview;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.support.annotation.RawRes;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;

import java.io.IOException;

/**
 * Only a res/raw video can be set as the source here; the library also takes file paths, asset
 * files and URLs, and has methods such as seekTo and setVolume that this stub lacks.
 */
public class ScalableVideoView extends TextureView implements TextureView.SurfaceTextureListener,
        MediaPlayer.OnVideoSizeChangedListener {

    private MediaPlayer mediaPlayer;
    private Surface surface;
    private ScalableType scalableType = ScalableType.FIT_XY;
    private boolean prepared;

    public ScalableVideoView(Context context) {
        this(context, null);
    }

    public ScalableVideoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Here attrs only go to TextureView; the library also reads its scalableType XML attribute
     * from them, so a type set in a layout has no effect in this stub.
     */
    public ScalableVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setSurfaceTextureListener(this);
    }

    /** Sets a res/raw video as the data source; IOException when it cannot be opened. */
    public void setRawData(@RawRes int id) throws IOException {
        AssetFileDescriptor afd;
        try {
            afd = getResources().openRawResourceFd(id);
        } catch (Resources.NotFoundException e) {
            throw new IOException("raw resource " + id + " cannot be opened", e);
        }
        if (afd == null) {
            throw new IOException("raw resource " + id + " is stored compressed");
        }
        try {
            MediaPlayer player = resetPlayer();
            player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        } catch (RuntimeException e) {
            // MediaPlayer refuses sources it cannot use with unchecked exceptions; the caller
            // handles a video that cannot be loaded as an IOException.
            throw new IOException("raw resource " + id + " cannot be used as the video source", e);
        } finally {
            afd.close();
        }
    }

    /** Prepares the player synchronously; IOException when the data cannot be played. */
    public void prepare() throws IOException {
        if (mediaPlayer == null) {
            throw new IOException("no data source set");
        }
        try {
            mediaPlayer.prepare();
        } catch (RuntimeException e) {
            throw new IOException("player cannot be prepared", e);
        }
        prepared = true;
        scaleVideo(mediaPlayer.getVideoWidth(), mediaPlayer.getVideoHeight());
    }

    public void setScalableType(ScalableType type) {
        scalableType = type;
        if (prepared) {
            scaleVideo(mediaPlayer.getVideoWidth(), mediaPlayer.getVideoHeight());
        }
    }

    public void setLooping(boolean looping) {
        if (mediaPlayer != null) {
            mediaPlayer.setLooping(looping);
        }
    }

    /** Starts playing; does nothing unless prepare() succeeded. */
    public void start() {
        if (prepared) {
            mediaPlayer.start();
        }
    }

    public void stop() {
        if (prepared) {
            mediaPlayer.stop();
            prepared = false;
        }
    }

    /** Frees the player; the view then plays nothing until a new setRawData. */
    public void release() {
        prepared = false;
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    private MediaPlayer resetPlayer() {
        prepared = false;
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnVideoSizeChangedListener(this);
            if (surface != null) {
                mediaPlayer.setSurface(surface);
            }
        } else {
            mediaPlayer.reset();
        }
        return mediaPlayer;
    }

    private void scaleVideo(int videoWidth, int videoHeight) {
        float viewWidth = getWidth();
        float viewHeight = getHeight();
        if (videoWidth <= 0 || videoHeight <= 0 || viewWidth <= 0 || viewHeight <= 0) {
            return;
        }
        Matrix matrix = new Matrix();
        if (scalableType == ScalableType.CENTER_CROP) {
            // The texture is first stretched to the view; this undoes the stretch and then scales
            // the video up until it covers both sides.
            float scale = Math.max(viewWidth / videoWidth, viewHeight / videoHeight);
            float sx = scale * videoWidth / viewWidth;
            float sy = scale * videoHeight / viewHeight;
            matrix.setScale(sx, sy, viewWidth / 2f, viewHeight / 2f);
        }
        setTransform(matrix);
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (prepared) {
            scaleVideo(mediaPlayer.getVideoWidth(), mediaPlayer.getVideoHeight());
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        release();
        super.onDetachedFromWindow();
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        scaleVideo(width, height);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
        surface = new Surface(texture);
        if (mediaPlayer != null) {
            mediaPlayer.setSurface(surface);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
        if (prepared) {
            scaleVideo(mediaPlayer.getVideoWidth(), mediaPlayer.getVideoHeight());
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
        if (mediaPlayer != null) {
            mediaPlayer.setSurface(null);
        }
        if (surface != null) {
            surface.release();
            surface = null;
        }
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture texture) {
        // A new video frame: the TextureView draws it itself, with the transform set in
        // scaleVideo, so there is nothing to do per frame.
    }
}
