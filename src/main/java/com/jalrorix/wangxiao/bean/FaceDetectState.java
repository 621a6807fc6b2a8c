/*
 * Answer-monitoring state: an on/off switch, three scores held as doubles, and a reason string.
 */
package com.jalrorix.wangxiao.bean;

public class FaceDetectState {
    /*
    switchon:是否开启作答检测
userpresent：答题时是否在摄像头范围内
focus：答题时是否认真
integrity：答题时是否独立完成
*/
    public double userpresent;
    public double focus;
    public double integrity;
    public String reason;
    public boolean switchon;
}
