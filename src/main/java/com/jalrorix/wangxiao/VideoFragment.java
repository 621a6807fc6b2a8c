/*
 * Abstract base for a video fragment, letting callers read its source, playback position,
 * remaining time and buffer progress, drive its start and seek, and capture a frame.
 */
package com.jalrorix.wangxiao;

import android.graphics.Bitmap;

public abstract class VideoFragment extends BaseFragment{
    abstract public String getUrl();
    abstract public void changeLoadingText(String tip);
    abstract public void setVideoStart(int index);
    abstract public void preSeek();
    /**
     * 0 ~ 100
     */
    abstract public int getDownloadPercent();
    abstract public long getVideoLeft();
    abstract public long getVideoCurrentPosition();
    abstract public Bitmap captureVideoShot();
}
