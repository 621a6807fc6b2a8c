/*
 * Plain data holder filled from the reply. Any key the reply leaves out stays null, so check msg
 * before comparing it.
 */
package com.jalrorix.commonlib.model;

/**
 * Reply of the captcha send call. Field names match the reply's JSON keys: msg is a code such as
 * SEND_OK, IMGCAPTCHA_ERROR, HAS_SEND or BREAK, img_code is "NEED" when an image code is required,
 * and message is the text to show.
 */
public class LoginResult {
    public String retcode;
    public String msg;
    public String img_code;
    public String message;
}
