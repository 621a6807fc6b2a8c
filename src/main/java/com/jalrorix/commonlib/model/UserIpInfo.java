/*
 * IP address, province and city, each starting as an empty string rather than null.
 */
package com.jalrorix.commonlib.model;

public class UserIpInfo {

    public String ip = "";
    public String province = "";
    public String city = "";

}
