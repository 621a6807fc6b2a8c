/*
 * Stand-in for the IM service (the outside chat host): one group message as the service stores and delivers it.
 * A message is either plain text or custom data (a JSON string the app defines). The service marks a message
 * deleted when a recall (custom data with "customeType": 5 and "message_seq": <its msgId>) arrives for it.
 */
package standin.im;

public final class ImMessage {

    private final String groupId;
    private final long seq;
    private final String sender;
    private final long time;
    private final boolean custom;
    private final String content;
    private volatile boolean deleted;

    ImMessage(String groupId, long seq, String sender, long time, boolean custom, String content) {
        this.groupId = groupId;
        this.seq = seq;
        this.sender = sender;
        this.time = time;
        this.custom = custom;
        this.content = content;
    }

    public String getGroupId() {
        return groupId;
    }

    /** The group-unique id a recall names in message_seq (the seq in decimal). */
    public String getMsgId() {
        return String.valueOf(seq);
    }

    /** Identifier of the sender, e.g. "nmb_1001". */
    public String getSender() {
        return sender;
    }

    /** When the service accepted the message (epoch ms). */
    public long getTime() {
        return time;
    }

    public boolean isCustom() {
        return custom;
    }

    /** The text of a text message; null for custom data. */
    public String getText() {
        return custom ? null : content;
    }

    /** The JSON of a custom message; null for text. */
    public String getData() {
        return custom ? content : null;
    }

    /** True once the message was recalled. */
    public boolean isDeleted() {
        return deleted;
    }

    void markDeleted() {
        deleted = true;
    }

    @Override
    public String toString() {
        return groupId + "#" + seq + " " + sender + (custom ? " custom " : " text ") + content + (deleted ? " (deleted)" : "");
    }
}
