/*
 * Carries one download's identity, progress, error details and media metadata, and lets it cross
 * Android components as a Parcelable. Identity rests on key alone: equals and hashCode use only
 * the key, so in sets and maps two entries with the same key count as one, whatever their state or
 * progress. Most of the media field names match the columns in CacheEntityDao.
 */
package com.valletix.appteacher.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.valletix.appteacher.download.DownloadTask;

public class DownloadInfo implements Parcelable {

    /**
     * state takes one of these five codes; a new object starts at STATE_NONE through the field
     * initializer.
     */
    public static final int STATE_NONE = 0;
    public static final int STATE_WAIT = 1;
    public static final int STATE_DOWNLOAD = 2;
    public static final int STATE_SUCCESS = 3;
    public static final int STATE_ERROR = 4;



    public String key;
    public String name;
    public String url;
    public String filePath;
    public long current;
    public long total;
    public int progress;
    public long startTime;
    public float speed;
    public int state = STATE_NONE;
    public int errorCode;
    public String errorMsg;
    /**
     * Not written to the parcel, so an instance rebuilt by CREATOR has a null task.
     */
    public DownloadTask task;

    public String mediaType;
    public String playurl;
    public String thumburl;
    public String size;
    public String duration;
    public String itemid;
    public String title;
    public String subtitle;
    public String parentid;
    public String parenttitle;
    public String parentthumb;
    public String token;
    public String buyurl;
    public String complete;



    public DownloadInfo() {
    }

    /**
     * Sets only key and url; every other field keeps its default, including state STATE_NONE.
     */
    public DownloadInfo(String key, String url) {
        this.key = key;
        this.url = url;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DownloadInfo info = (DownloadInfo) o;

        // key must be non-null here and in hashCode, or a NullPointerException follows; no other
        // field takes part, so two infos with key a but different states are equal.
        return key.equals(info.key);
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    @Override
    public String toString() {
        return "[" + key + ", state=" + state + "]";
    }


    /**
     * Reads fields in exactly the order writeToParcel writes them. A new field must be added at
     * the same position in both, or every later value shifts into the wrong field.
     */
    protected DownloadInfo(Parcel in) {
        key = in.readString();
        name = in.readString();
        url = in.readString();
        filePath = in.readString();
        current = in.readLong();
        total = in.readLong();
        progress = in.readInt();
        startTime = in.readLong();
        speed = in.readFloat();
        state = in.readInt();
        errorCode = in.readInt();
        errorMsg = in.readString();
        mediaType = in.readString();
        playurl = in.readString();
        thumburl = in.readString();
        size = in.readString();
        duration = in.readString();
        itemid = in.readString();
        title = in.readString();
        subtitle = in.readString();
        parentid = in.readString();
        parenttitle = in.readString();
        parentthumb = in.readString();
        token = in.readString();
        buyurl = in.readString();
        complete = in.readString();

    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes 26 values: key through errorMsg, then mediaType through complete; task is the
        // only field left out.
        dest.writeString(key);
        dest.writeString(name);
        dest.writeString(url);
        dest.writeString(filePath);
        dest.writeLong(current);
        dest.writeLong(total);
        dest.writeInt(progress);
        dest.writeLong(startTime);
        dest.writeFloat(speed);
        dest.writeInt(state);
        dest.writeInt(errorCode);
        dest.writeString(errorMsg);
        dest.writeString(mediaType);
        dest.writeString(playurl);
        dest.writeString(thumburl);
        dest.writeString(size);
        dest.writeString(duration);
        dest.writeString(itemid);
        dest.writeString(title);
        dest.writeString(subtitle);
        dest.writeString(parentid);
        dest.writeString(parenttitle);
        dest.writeString(parentthumb);
        dest.writeString(token);
        dest.writeString(buyurl);
        dest.writeString(complete);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    /**
     * Needed by the Parcelable contract; newArray supplies typed arrays when arrays of these
     * objects are unparcelled.
     */
    public static final Creator<DownloadInfo> CREATOR = new Creator<DownloadInfo>() {
        @Override
        public DownloadInfo createFromParcel(Parcel in) {
            return new DownloadInfo(in);
        }

        @Override
        public DownloadInfo[] newArray(int size) {
            return new DownloadInfo[size];
        }
    };
}
