/*
 * Reply that carries only a string return code; Gson skips any other keys.
 */
package com.jalrorix.commonlib.model;

public class GetGroupMemberResult {

    public String retcode;

}
