/*
 * Describes one upload step through two factories. progress() fills in the byte counts; result()
 * also fills in the key and URL and sets current equal to total.
 */
package com.jalrorix.commonlib.event;

/**
 * One step of an upload to object storage (OssUploadUtil): progress (current of total bytes) or the
 * result, which names the stored object.
 */
public class OssEvent {

    public enum OssEventType {
        PROGRESS,
        RESULT
    }

    public OssEventType type;
    public long current;
    public long total;
    /** The object's key in the bucket (RESULT). */
    public String objectKey;
    /** The object's URL (RESULT). */
    public String url;

    public static OssEvent progress(long current, long total) {
        OssEvent event = new OssEvent();
        event.type = OssEventType.PROGRESS;
        event.current = current;
        event.total = total;
        return event;
    }

    public static OssEvent result(String objectKey, String url, long total) {
        OssEvent event = new OssEvent();
        event.type = OssEventType.RESULT;
        event.objectKey = objectKey;
        event.url = url;
        // current is set to total so a result reads as complete; for example, result(key, url,
        // 2048) gives 2048/2048.
        event.current = total;
        event.total = total;
        return event;
    }

    @Override
    public String toString() {
        // Leaves url out; for example, progress(512, 2048) prints OssEvent{PROGRESS, 512/2048,
        // objectKey=null}.
        return "OssEvent{" + type + ", " + current + "/" + total + ", objectKey=" + objectKey + '}';
    }
}
