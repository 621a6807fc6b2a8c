// Stand-in for ExoPlayer 2.5's ExtractorsFactory (exoplayer-core 2.5.x, which no registry serves).
package com.google.android.exoplayer2.extractor;

public interface ExtractorsFactory {

    Extractor[] createExtractors();
}
