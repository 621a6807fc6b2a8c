// Stand-in for ExoPlayer 2.5's Format (exoplayer-core 2.5.x, which no registry serves): what is known
// of a media stream's format (container MIME type, bitrate, size).
package com.google.android.exoplayer2;

public final class Format {

    public final String id;
    public final String containerMimeType;
    public final int bitrate;
    public final int width;
    public final int height;

    /**
     * ExoPlayer builds a Format through static factories such as createVideoSampleFormat; this
     * public five-field constructor exists only in the stub.
     */
    public Format(String id, String containerMimeType, int bitrate, int width, int height) {
        this.id = id;
        this.containerMimeType = containerMimeType;
        this.bitrate = bitrate;
        this.width = width;
        this.height = height;
    }

    public static String toLogString(Format format) {
        if (format == null) {
            return "null";
        }
        return "id=" + format.id + ", mimeType=" + format.containerMimeType + ", bitrate=" + format.bitrate
                + (format.width > 0 ? ", res=" + format.width + "x" + format.height : "");
    }
}
