/*
 * Reply with a description, a string return code, share and praise counts, and a numeric error
 * code.
 */
package com.jalrorix.commonlib.model;

public class SetObjResult {
    public String description;
    public String retcode;
    public int count_share;
    public int count_praise;
    public int errcode;
}
