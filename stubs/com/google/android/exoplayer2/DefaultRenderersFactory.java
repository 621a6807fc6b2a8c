// Stand-in for ExoPlayer 2.5's DefaultRenderersFactory (exoplayer-core 2.5.x, which no registry
// serves). The stand-in renders nothing; the factory gives the player the looper of its context when
// it is built on a thread without one. Extension renderers (the mode) do not exist here.
package com.google.android.exoplayer2;

import android.content.Context;
import android.os.Looper;

import com.google.android.exoplayer2.drm.DrmSessionManager;

public class DefaultRenderersFactory {

    public static final int EXTENSION_RENDERER_MODE_OFF = 0;
    public static final int EXTENSION_RENDERER_MODE_ON = 1;
    public static final int EXTENSION_RENDERER_MODE_PREFER = 2;

    private final Context context;

    /**
     * Both drmSessionManager and extensionRendererMode are ignored in this stub, while ExoPlayer
     * uses them to build its DRM-aware and extension renderers.
     */
    public DefaultRenderersFactory(Context context, DrmSessionManager<?> drmSessionManager, int extensionRendererMode) {
        this.context = context;
    }

    Looper getLooper() {
        Looper looper = Looper.myLooper();
        return looper != null ? looper : context.getMainLooper();
    }
}
