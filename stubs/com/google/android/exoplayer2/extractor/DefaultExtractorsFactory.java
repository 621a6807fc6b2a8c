// Stand-in for ExoPlayer 2.5's DefaultExtractorsFactory (exoplayer-core 2.5.x, which no registry
// serves): an MP4 reader that finds the movie header (mvhd: timescale and duration) and the first video
// track header (tkhd: width and height) wherever they are in the stream.
package com.google.android.exoplayer2.extractor;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;

public final class DefaultExtractorsFactory implements ExtractorsFactory {

    @Override
    public Extractor[] createExtractors() {
        // ExoPlayer's factory returns one extractor per supported container, such as Matroska,
        // MP4, MP3 and TS; this stub gives a single MP4 header scanner.
        return new Extractor[]{new Mp4HeaderExtractor()};
    }

    static final class Mp4HeaderExtractor implements Extractor {
        private static final int TAIL = 128;
        private byte[] tail = new byte[0];
        private long durationUs = C.TIME_UNSET;
        private int width;
        private int height;
        private boolean sawMovie;

        @Override
        public void consume(byte[] data, int offset, int length) {
            byte[] buf = new byte[tail.length + length];
            System.arraycopy(tail, 0, buf, 0, tail.length);
            System.arraycopy(data, offset, buf, tail.length, length);
            int keepFrom = Math.max(0, buf.length - TAIL);
            for (int i = 4; i + 4 <= buf.length; i++) {
                if (is(buf, i, "mvhd") && durationUs == C.TIME_UNSET) {
                    int need = i + 4 + 32;
                    if (need > buf.length) {
                        keepFrom = Math.min(keepFrom, i - 4);
                        break;
                    }
                    readMvhd(buf, i + 4);
                } else if (is(buf, i, "tkhd") && width == 0) {
                    int need = i + 4 + 96;
                    if (need > buf.length) {
                        keepFrom = Math.min(keepFrom, i - 4);
                        break;
                    }
                    readTkhd(buf, i + 4);
                } else if (is(buf, i, "ftyp") || is(buf, i, "moov")) {
                    sawMovie = true;
                }
            }
            tail = new byte[buf.length - keepFrom];
            System.arraycopy(buf, keepFrom, tail, 0, tail.length);
        }

        private void readMvhd(byte[] b, int p) {
            int version = b[p] & 0xff;
            long timescale;
            long duration;
            if (version == 1) {
                timescale = u32(b, p + 4 + 16);
                duration = (u32(b, p + 4 + 20) << 32) | u32(b, p + 4 + 24);
            } else {
                timescale = u32(b, p + 4 + 8);
                duration = u32(b, p + 4 + 12);
            }
            if (timescale > 0) {
                durationUs = duration * 1000000L / timescale;
            }
        }

        private void readTkhd(byte[] b, int p) {
            int version = b[p] & 0xff;
            int sizeOffset = p + 4 + (version == 1 ? 32 : 20) + 8 + 8 + 36;
            if (sizeOffset + 8 <= b.length) {
                width = (int) (u32(b, sizeOffset) >> 16);
                height = (int) (u32(b, sizeOffset + 4) >> 16);
            }
        }

        private static boolean is(byte[] b, int i, String type) {
            return b[i] == type.charAt(0) && b[i + 1] == type.charAt(1) && b[i + 2] == type.charAt(2) && b[i + 3] == type.charAt(3);
        }

        private static long u32(byte[] b, int p) {
            return ((b[p] & 0xffL) << 24) | ((b[p + 1] & 0xffL) << 16) | ((b[p + 2] & 0xffL) << 8) | (b[p + 3] & 0xffL);
        }

        @Override
        public long getDurationUs() {
            return durationUs;
        }

        @Override
        public Format getFormat() {
            if (!sawMovie) {
                return null;
            }
            return new Format("mp4", "video/mp4", -1, width, height);
        }
    }
}
