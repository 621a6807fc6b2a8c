/*
 * Plain data holder. bind starts true, so an entry that never sets it is a bind request.
 */
package com.jalrorix.commonlib.model;

/**
 * One push tag of a command's push_tags list: the tag to bind (or, with bind false, to unbind)
 * for the user's push messages.
 */
public class PushTagBean {
    public String tag;
    public String name;
    public boolean bind = true;
}
