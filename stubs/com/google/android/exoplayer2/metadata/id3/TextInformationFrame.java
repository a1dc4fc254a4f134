// Stand-in for ExoPlayer 2 (a player: decoding, rendering and the audio device are not rebuilt here).
package com.google.android.exoplayer2.metadata.id3;

import com.google.android.exoplayer2.metadata.Metadata;

public final class TextInformationFrame implements Metadata.Entry {
    public final String id;
    public final String value;

    /**
     * ExoPlayer's constructor also takes a description between id and value; this stub has none.
     */
    public TextInformationFrame(String id, String value) {
        this.id = id;
        this.value = value;
    }
}
