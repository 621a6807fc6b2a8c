// Stand-in for ExoPlayer 2.5's TransferListener (exoplayer-core 2.5.x, which no registry serves): told
// of the start, bytes and end of every transfer of a data source.
package com.google.android.exoplayer2.upstream;

public interface TransferListener<S> {

    void onTransferStart(S source, DataSpec dataSpec);

    void onBytesTransferred(S source, int bytesTransferred);

    void onTransferEnd(S source);
}
