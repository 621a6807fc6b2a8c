/*
 * Plain holder of nullable strings. The viewer that reads a list of these decides between text and
 * image, and between open_url and action.
 */
package com.jalrorix.commonlib.model;

import java.io.Serializable;

/**
 * A button of the photo viewer's status bar: its text or image, and what a tap does (open_url
 * opens a page; action names the command handed back to the page that opened the viewer).
 * Serializable so the list can travel in an Intent.
 */
public class PhotoViewBtnConfig implements Serializable {
    public String name;
    public String image;
    public String action;
    public String open_url;
    public String foregroundcolor;
}
