/*
 * Holds a cast id and a banner image URL, both as strings.
 */
package com.jalrorix.commonlib.model;

public class ResultBody {
    public String cast_id;
    public String banner_img_url;
}
