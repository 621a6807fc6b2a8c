/*
 * Holds a playback start position and the address of the video.
 */
package com.jalrorix.wangxiao.bean;

public class Video {
    //起始时间
    public int video_start_at;
    //这个url可以直接播放
    public String url;
}
