/*
 * Reply carrying a string return code, a description and a message.
 */
package com.jalrorix.commonlib.model;

public class FriendResult {
    public String retcode;
    public String description;
    public String msg;

}
