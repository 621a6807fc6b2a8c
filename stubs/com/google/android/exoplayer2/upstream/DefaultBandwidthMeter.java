// Stand-in for ExoPlayer 2.5's DefaultBandwidthMeter (exoplayer-core 2.5.x, which no registry serves):
// measures the data sources it listens to and reports each finished transfer as a bandwidth sample.
package com.google.android.exoplayer2.upstream;

import android.os.Handler;
import android.os.SystemClock;

public final class DefaultBandwidthMeter implements BandwidthMeter, TransferListener<Object> {

    private final Handler eventHandler;
    private final EventListener eventListener;
    private int streamCount;
    private long sampleStartMs;
    private long sampleBytes;
    private long totalBytes;
    private long totalElapsedMs;
    private long bitrateEstimate = -1;

    public DefaultBandwidthMeter() {
        this(null, null);
    }

    public DefaultBandwidthMeter(Handler eventHandler, EventListener eventListener) {
        this.eventHandler = eventHandler;
        this.eventListener = eventListener;
    }

    @Override
    public synchronized long getBitrateEstimate() {
        return bitrateEstimate;
    }

    @Override
    public synchronized void onTransferStart(Object source, DataSpec dataSpec) {
        if (streamCount == 0) {
            sampleStartMs = SystemClock.elapsedRealtime();
        }
        streamCount++;
    }

    @Override
    public synchronized void onBytesTransferred(Object source, int bytes) {
        sampleBytes += bytes;
    }

    @Override
    public synchronized void onTransferEnd(Object source) {
        if (streamCount == 0) {
            return;
        }
        streamCount--;
        if (streamCount > 0) {
            return;
        }
        final int elapsedMs = (int) (SystemClock.elapsedRealtime() - sampleStartMs);
        final long bytes = sampleBytes;
        totalBytes += bytes;
        totalElapsedMs += Math.max(elapsedMs, 1);
        // This is a running average over every sample since creation. The library keeps a weighted
        // sliding median of recent samples, so its estimate follows changes faster.
        bitrateEstimate = totalBytes * 8000 / totalElapsedMs;
        sampleBytes = 0;
        final long bitrate = bitrateEstimate;
        if (eventHandler != null && eventListener != null) {
            eventHandler.post(new Runnable() {
                @Override
                public void run() {
                    eventListener.onBandwidthSample(elapsedMs, bytes, bitrate);
                }
            });
        }
    }
}
