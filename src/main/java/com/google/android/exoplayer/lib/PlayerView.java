/*
 * Shows one SimpleExoPlayer's video with its PlayControlView on top. The TextureView's surface is
 * made in onSurfaceTextureAvailable and handed to the current player, whether the player came
 * before or after the surface. When the texture goes, the surface is cleared from the player and
 * released. The video listener resizes the aspect frame for each new video size and hides the
 * shutter at the first frame. Every touch is consumed here, and each finger lift toggles the
 * controls.
 */
package com.google.android.exoplayer.lib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;

/**
 * The ExoPlayer view of ExoPlayerFragment: the video on a TextureView kept at the video's aspect
 * ratio, a shutter image (the thumbnail) until the first frame shows, and the {@link PlayControlView}
 * controls, which a tap shows or hides.
 */
public class PlayerView extends FrameLayout {

    /** Told when the controls show or hide. */
    public interface VisibilityListener {
        void onVisibilityChanged(boolean visible);
    }

    /**
     * Kept at the video's width times pixel ratio over height, so the frame matches the picture.
     */
    private final AspectRatioFrameLayout contentFrame;
    private final TextureView textureView;
    private final ImageView shutterView;
    private final PlayControlView controller;
    private SimpleExoPlayer player;
    /**
     * Non-null only between texture available and destroyed; setPlayer and the texture callbacks
     * both read it.
     */
    private Surface surface;

    private final SimpleExoPlayer.VideoListener videoListener = new SimpleExoPlayer.VideoListener() {
        @Override
        public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
            // The pixel ratio corrects non-square pixels, e.g. 1920x1080 at ratio 1 gives about
            // 1.78; a zero height gives 1 instead of dividing by zero.
            contentFrame.setAspectRatio(height == 0 ? 1 : width * pixelWidthHeightRatio / height);
        }

        @Override
        public void onRenderedFirstFrame() {
            // This or the first texture update hides the shutter, whichever comes first.
            shutterView.setVisibility(GONE);
        }
    };

    public PlayerView(Context context) {
        this(context, null);
    }

    public PlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.exo_player_view, this, true);
        contentFrame = findViewById(R.id.exo_content_frame);
        textureView = findViewById(R.id.exo_texture);
        shutterView = findViewById(R.id.exo_shutter);
        controller = findViewById(R.id.exo_controller);
        textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
                surface = new Surface(texture);
                if (player != null) {
                    // A player set before the texture existed gets the surface now.
                    player.setVideoSurface(surface);
                }
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
                // A new layout pass lets the aspect frame fit the new size.
                contentFrame.requestLayout();
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
                if (player != null) {
                    // The player is detached first, so it stops drawing to the surface about to be
                    // released.
                    player.clearVideoSurface();
                }
                if (surface != null) {
                    surface.release();
                    surface = null;
                }
                // Returning true tells TextureView the SurfaceTexture may be released now.
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture texture) {
                // Runs for each new frame; setting GONE again changes nothing.
                shutterView.setVisibility(GONE);
            }
        });
        setFocusable(true);
    }

    /** Shows player's video here (null detaches the current one). */
    public void setPlayer(SimpleExoPlayer player) {
        if (this.player == player) {
            return;
        }
        if (this.player != null) {
            // The old player loses the listener and surface, so it no longer resizes or draws into
            // this view.
            this.player.setVideoListener(null);
            this.player.clearVideoSurface();
        }
        this.player = player;
        // The controls follow the same player, null included.
        controller.setPlayer(player);
        if (player != null) {
            player.setVideoListener(videoListener);
            if (surface != null) {
                player.setVideoSurface(surface);
            }
        }
    }

    public PlayControlView getController() {
        return controller;
    }

    public ImageView getShutterView() {
        return shutterView;
    }

    public void setVisibilityListener(final VisibilityListener listener) {
        // Wraps the public listener into the controller's package-private type; null clears it.
        controller.setVisibilityListener(listener == null ? null : new PlayControlView.VisibilityListener() {
            @Override
            public void onVisibilityChanged(boolean visible) {
                listener.onVisibilityChanged(visible);
            }
        });
    }

    public void setShowLock(boolean showLock) {
        controller.setShowLock(showLock);
    }

    public boolean isVideoLocked() {
        return controller.isLocked();
    }

    /** Full screen or not: the controls change their full-screen icon and lock. */
    public void changeScreenState(boolean fullScreen) {
        controller.setFullScreen(fullScreen);
    }

    /** The frame on screen now. */
    public Bitmap getScreenShot() {
        return textureView.getBitmap();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only the lift toggles, so one tap toggles once; performClick keeps click listeners and
        // accessibility working.
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            controller.toggle();
            performClick();
        }
        // Returning true for every event keeps the rest of the gesture, including ACTION_UP,
        // coming here.
        return true;
    }
}
