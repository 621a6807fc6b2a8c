/*
 * Response of getChangeLine: two lists of key/name pairs of the same shape, one under route and
 * one under vga.
 */
package com.jalrorix.wangxiao.bean;

import java.util.List;

public class ChangeLine {

    public List<RouteBean> route;
    public List<VgaBean> vga;

    public static class VgaBean {
        public String key;
        public String name;
    }

    public static class RouteBean {
        public String key;
        public String name;
    }
}
