/*
 * Carries one access string, stored by the constructor without checks.
 */
package com.jalrorix.wangxiao.event;

public class HongBaoAccessEvent {
    public String access;

    public HongBaoAccessEvent(String access) {
        this.access = access;
    }
}
