// Stand-in for ExoPlayer 2 (a player: decoding, rendering and the audio device are not rebuilt here).
package com.google.android.exoplayer2;

public final class C {
    /** A time that the player can't tell, such as the length of a stream. */
    public static final long TIME_UNSET = Long.MIN_VALUE + 1;
}
