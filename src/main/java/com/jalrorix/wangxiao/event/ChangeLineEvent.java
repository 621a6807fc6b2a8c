/*
 * Carries either a url and a length with autoChange true, or only a useSysCache flag with
 * autoChange false. Fields that the chosen constructor skips keep their defaults.
 */
package com.jalrorix.wangxiao.event;

public class ChangeLineEvent {
    public String url;
    public long length;
    public boolean autoChange;
    public boolean useSysCache;

    public ChangeLineEvent(String url, long length) {
        this.autoChange = true;
        this.url = url;
        this.length = length;
    }

    public ChangeLineEvent(boolean useSysCache) {
        this.autoChange = false;
        this.useSysCache = useSysCache;
    }
}
