/*
 * Carries the JSON body of custom group messages. Gson maps fields by name, so the field names are
 * the wire keys, and renaming a field changes the format.
 */
package com.tencent.qcloud.timchat.model;

import java.util.List;

/**
 * Body of a custom IM message, serialised with Gson. customeType [sic, the wire name] 4 is an
 * @-message split into at_content, with remind_message holding the whole text as typed; 5 recalls
 * the message whose id is message_seq, with remind_message the notice everyone sees.
 */
public class TimCustomInfo {

    public static final int TYPE_AT = 4;
    public static final int TYPE_RECALL = 5;

    public int customeType;
    public String message_seq;
    public String remind_message;
    public List<AtInfo> at_content;
}
