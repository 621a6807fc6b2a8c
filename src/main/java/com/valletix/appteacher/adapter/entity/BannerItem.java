/*
 * Holds the image URL that BannerBinder loads into a banner row.
 */
package com.valletix.appteacher.adapter.entity;

public class BannerItem {
    public String imageUrl;
}
