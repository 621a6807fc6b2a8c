/*
 * Minimal reply with a return code and a description, both kept as strings.
 */
package com.jalrorix.commonlib.model;

public class FeedbackResult {
    public String retcode;
    public String description;
}
