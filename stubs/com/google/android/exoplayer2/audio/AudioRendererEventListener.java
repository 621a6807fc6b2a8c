// Stand-in for ExoPlayer 2.5's AudioRendererEventListener (exoplayer-core 2.5.x, which no registry
// serves), with the calls the stand-in player makes.
package com.google.android.exoplayer2.audio;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.decoder.DecoderCounters;

public interface AudioRendererEventListener {

    void onAudioEnabled(DecoderCounters counters);

    void onAudioInputFormatChanged(Format format);

    void onAudioDisabled(DecoderCounters counters);
}
