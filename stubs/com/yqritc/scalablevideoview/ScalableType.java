// Stand-in for Android-ScalableVideoView (com.yqritc.scalablevideoview.ScalableType), which no
// registry serves: how ScalableVideoView fits the video into the view.
package com.yqritc.scalablevideoview;

/**
 * The library's enum has many more modes, such as NONE, FIT_CENTER and CENTER_INSIDE.
 */
public enum ScalableType {
    /** The video is stretched to the view's bounds (a TextureView's own behaviour). */
    FIT_XY,
    /** The video keeps its aspect ratio and covers the view; the overflow is cut off evenly. */
    CENTER_CROP
}
