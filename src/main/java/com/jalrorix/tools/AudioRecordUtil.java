/*
 * Captures 16 kHz mono 16-bit PCM from the microphone through AudioRecord. testAudio opens a
 * recorder briefly on the calling thread and counts reads that hold any non-zero sample.
 * startRecord opens the recorder and a RandomAccessFile, writes a placeholder WAV header, and
 * hands both to a worker thread that appends samples and posts throttled volume levels to the main
 * thread. stopRecord clears the volatile recording flag and stops the recorder, so the worker
 * leaves its loop and rewrites the header with the real length. The public methods are
 * synchronized, so a test never overlaps starting or stopping a recording.
 */
package com.jalrorix.tools;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

import com.jalrorix.util.Logger;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Microphone access over android.media.AudioRecord (16 kHz, mono, 16 bit): a short test whether
 * the microphone delivers sound, and recording into a WAV file with the volume reported while
 * recording. Without the RECORD_AUDIO permission the recorder does not start.
 */
public class AudioRecordUtil {

    private static final String TAG = "AudioRecordUtil";
    public static final int SAMPLE_RATE = 16000;
    private static final int CHANNEL = AudioFormat.CHANNEL_IN_MONO;
    private static final int ENCODING = AudioFormat.ENCODING_PCM_16BIT;
    /** How long testAudio() listens. */
    private static final long TEST_MS = 300;

    /** Volume 0..100 of the sound being recorded, on the main thread about 10 times a second. */
    public interface Callback {
        void onVolume(int volume);
    }

    private final Callback callback;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private AudioRecord recorder;
    private Thread thread;
    private volatile boolean recording;
    private File wavFile;

    public AudioRecordUtil(Callback callback) {
        this.callback = callback;
    }

    /**
     * At least 3200 bytes (SAMPLE_RATE / 5), which at 32000 bytes per second is 100 ms of sound; a
     * larger device minimum wins.
     */
    private static int bufferSize() {
        int min = AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL, ENCODING);
        return Math.max(min, SAMPLE_RATE / 5);
    }

    private AudioRecord open() {
        AudioRecord record;
        try {
            record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, CHANNEL, ENCODING, bufferSize());
        } catch (IllegalArgumentException | SecurityException e) {
            Logger.w(TAG, "no recorder: " + e);
            return null;
        }
        // A recorder that failed to initialize is released and reported as null, so callers only
        // check for null.
        if (record.getState() != AudioRecord.STATE_INITIALIZED) {
            record.release();
            return null;
        }
        return record;
    }

    /**
     * Listens to the microphone for a moment; returns how many bytes of sound (not silence) came
     * in. 0 means the microphone gives nothing, which is what a refused permission looks like.
     * Blocks for about 0.3 s; not while recording.
     */
    public synchronized int testAudio() {
        // The running recording holds the microphone, so the test reports nothing rather than open
        // a second recorder.
        if (recording) {
            return 0;
        }
        AudioRecord record = open();
        if (record == null) {
            return 0;
        }
        int count = 0;
        try {
            record.startRecording();
            // Returning here still runs the finally block, which stops and releases the recorder.
            if (record.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                return 0;
            }
            short[] buffer = new short[bufferSize() / 2];
            long end = System.currentTimeMillis() + TEST_MS;
            while (System.currentTimeMillis() < end) {
                int n = record.read(buffer, 0, buffer.length);
                if (n <= 0) {
                    break;
                }
                // Any non-zero sample counts the whole read: a 1600-sample read with one non-zero
                // sample adds 3200 bytes, while an all-zero read adds nothing.
                for (int i = 0; i < n; i++) {
                    if (buffer[i] != 0) {
                        count += n * 2;
                        break;
                    }
                }
            }
        } catch (IllegalStateException e) {
            Logger.w(TAG, "testAudio: " + e);
            count = 0;
        } finally {
            try {
                record.stop();
            } catch (IllegalStateException e) {
                Logger.w(TAG, "testAudio stop: " + e);
            }
            record.release();
        }
        return count;
    }

    /** Starts recording into file (a WAV file, replaced); false when the microphone cannot be opened. */
    public synchronized boolean startRecord(File file) {
        // Ends an earlier recording first, so only one recorder and worker exist at a time.
        stopRecord();
        AudioRecord record = open();
        if (record == null) {
            return false;
        }
        final RandomAccessFile out;
        try {
            File parent = file.getParentFile();
            if (parent != null && !parent.exists() && !parent.mkdirs()) {
                Logger.w(TAG, "cannot create " + parent);
            }
            out = new RandomAccessFile(file, "rw");
            // Truncates an old file, then writes a 44-byte header with data length 0 that the
            // worker rewrites when it stops.
            out.setLength(0);
            writeWavHeader(out, 0);
            record.startRecording();
        } catch (IOException | IllegalStateException e) {
            Logger.e(TAG, e, "startRecord " + file);
            record.release();
            return false;
        }
        recorder = record;
        wavFile = file;
        recording = true;
        // From here the worker owns out and closes it; this method keeps no reference to it.
        final AudioRecord r = record;
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                record(r, out);
            }
        }, TAG);
        thread.start();
        return true;
    }

    private void record(AudioRecord record, RandomAccessFile out) {
        short[] buffer = new short[bufferSize() / 2];
        byte[] bytes = new byte[buffer.length * 2];
        long dataLength = 0;
        long lastVolume = 0;
        try {
            while (recording) {
                int n = record.read(buffer, 0, buffer.length);
                // A read of 0 means no samples yet and is retried. A negative value is an error
                // code that ends the loop, and the header is still completed afterwards.
                if (n <= 0) {
                    if (n < 0) {
                        Logger.w(TAG, "read: " + n);
                        break;
                    }
                    continue;
                }
                long sum = 0;
                for (int i = 0; i < n; i++) {
                    // Little-endian 16-bit output as WAV expects: -2 (0xFFFE) is written as FE,
                    // then FF.
                    bytes[2 * i] = (byte) buffer[i];
                    bytes[2 * i + 1] = (byte) (buffer[i] >> 8);
                    sum += (long) buffer[i] * buffer[i];
                }
                out.write(bytes, 0, n * 2);
                dataLength += n * 2;
                long now = System.currentTimeMillis();
                // lastVolume starts at 0, so the first buffer reports at once; after that at most
                // one level goes out per 100 ms.
                if (callback != null && now - lastVolume >= 100) {
                    lastVolume = now;
                    // Example: an rms of 1000 gives 60 dB, scaled to 66. A full-scale rms near
                    // 32767 gives about 90.3 dB, which is capped at 100.
                    double rms = Math.sqrt(sum / (double) n);
                    // 20·log10(rms) spans about 0..90 dB for 16 bit samples.
                    final int volume = rms < 1 ? 0 : (int) Math.min(100, 20 * Math.log10(rms) * 100 / 90);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onVolume(volume);
                        }
                    });
                }
            }
            // The header at the start is rewritten with the byte count written, e.g. 32000 for one
            // second, giving a RIFF size of 32036.
            out.seek(0);
            writeWavHeader(out, dataLength);
        } catch (IOException | IllegalStateException e) {
            Logger.e(TAG, e, "recording");
        } finally {
            try {
                out.close();
            } catch (IOException e) {
                Logger.w(TAG, "close: " + e);
            }
        }
    }

    /** Ends the recording and completes the WAV file; returns it, or null when nothing was recording. */
    public synchronized File stopRecord() {
        if (!recording) {
            return null;
        }
        // Clearing the flag and stopping the recorder lets a blocked read return, so the worker
        // can leave its loop. The join waits up to 2 s for it to finish the header before the
        // recorder is released.
        recording = false;
        try {
            recorder.stop();
        } catch (IllegalStateException e) {
            Logger.w(TAG, "stop: " + e);
        }
        try {
            thread.join(2000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        recorder.release();
        recorder = null;
        thread = null;
        File file = wavFile;
        wavFile = null;
        return file;
    }

    /** Ends any recording and frees the microphone. */
    public synchronized void release() {
        stopRecord();
    }

    private static void writeWavHeader(RandomAccessFile out, long dataLength) throws IOException {
        int byteRate = SAMPLE_RATE * 2;
        byte[] h = new byte[44];
        putAscii(h, 0, "RIFF");
        // The RIFF size counts everything after its own 8 bytes: the 36 remaining header bytes
        // plus the data.
        putInt(h, 4, (int) (36 + dataLength));
        putAscii(h, 8, "WAVE");
        putAscii(h, 12, "fmt ");
        putInt(h, 16, 16);
        // Format 1 (PCM) with 1 channel; block align 2 and 16 bits per sample below match the mono
        // 16-bit recording.
        putShort(h, 20, 1);
        putShort(h, 22, 1);
        putInt(h, 24, SAMPLE_RATE);
        putInt(h, 28, byteRate);
        putShort(h, 32, 2);
        putShort(h, 34, 16);
        putAscii(h, 36, "data");
        putInt(h, 40, (int) dataLength);
        out.write(h);
    }

    private static void putAscii(byte[] b, int at, String s) {
        for (int i = 0; i < s.length(); i++) {
            b[at + i] = (byte) s.charAt(i);
        }
    }

    /**
     * Least significant byte first.
     */
    private static void putInt(byte[] b, int at, int v) {
        b[at] = (byte) v;
        b[at + 1] = (byte) (v >> 8);
        b[at + 2] = (byte) (v >> 16);
        b[at + 3] = (byte) (v >> 24);
    }

    private static void putShort(byte[] b, int at, int v) {
        b[at] = (byte) v;
        b[at + 1] = (byte) (v >> 8);
    }
}
