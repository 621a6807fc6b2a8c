// Stand-in for ExoPlayer 2.5's DrmSessionManager (exoplayer-core 2.5.x, which no registry serves). The
// app passes null (no DRM), and the stand-in plays clear media only, so the type carries nothing.
package com.google.android.exoplayer2.drm;

/**
 * Empty in this stub; ExoPlayer's declares methods that acquire and release DRM sessions.
 */
public interface DrmSessionManager<T> {
}
