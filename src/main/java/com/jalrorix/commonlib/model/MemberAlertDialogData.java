/*
 * Content for a dialog: title text and its background color, subtitle, price tag and button
 * background, HTML price, rule message and icon.
 */
package com.jalrorix.commonlib.model;

import com.google.gson.JsonElement;

public class MemberAlertDialogData {

    public String title;
    public String title_bg_color;
    public String sub_title;
    public String price_tag;
    public String price_btn_bg;
    public String html_price;
    public String rule_msg;
    public String rule_icon;
    /**
     * Kept as a raw JSON tree so the action may take any JSON shape.
     */
    public JsonElement action;
}
