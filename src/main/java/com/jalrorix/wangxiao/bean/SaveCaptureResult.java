/*
 * Result of saveCapture and saveFaceCapture: a message, a return code and a description.
 */
package com.jalrorix.wangxiao.bean;

public class SaveCaptureResult {
    public String msg;
    public String retcode;
    public String description;
}
