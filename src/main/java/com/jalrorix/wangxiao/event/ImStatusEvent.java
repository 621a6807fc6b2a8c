/*
 * Carries one int status code, stored as given by the constructor.
 */
package com.jalrorix.wangxiao.event;

public class ImStatusEvent {
    public int status;

    public ImStatusEvent(int status){
        this.status = status;
    }
}
