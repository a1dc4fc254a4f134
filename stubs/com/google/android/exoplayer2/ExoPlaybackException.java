// Stand-in for ExoPlayer 2 (a player: decoding, rendering and the audio device are not rebuilt here).
package com.google.android.exoplayer2;

import java.io.IOException;

public final class ExoPlaybackException extends Exception {
    public static final int TYPE_SOURCE = 0;

    public final int type;

    public ExoPlaybackException(int type, IOException cause) {
        super(cause);
        this.type = type;
    }

    public IOException getSourceException() {
        // No type check in this stub; ExoPlayer fails this call unless type is TYPE_SOURCE.
        return (IOException) getCause();
    }
}
