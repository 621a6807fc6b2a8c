/*
 * Reply with a numeric error code and description plus the group's name, id, type and URL.
 */
package com.jalrorix.commonlib.model;

public class GetGroupNameResult {
    public int error_code;
    public String error_desc;
    public String group_name;
    public String group_id;
    public String group_type;
    public String group_url;
}
