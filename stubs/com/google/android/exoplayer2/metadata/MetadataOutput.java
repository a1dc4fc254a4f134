// Stand-in for ExoPlayer 2 (a player: decoding, rendering and the audio device are not rebuilt here).
package com.google.android.exoplayer2.metadata;

public interface MetadataOutput {
    void onMetadata(Metadata metadata);
}
