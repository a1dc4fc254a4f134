// Stand-in for ExoPlayer 2 (a player: decoding, rendering and the audio device are not rebuilt here).
package com.google.android.exoplayer2.metadata;

import java.util.List;

public final class Metadata {
    private final List<Entry> entries;

    public Metadata(List<Entry> entries) {
        // Keeps the caller's list in this stub; ExoPlayer copies the entries into its own array.
        this.entries = entries;
    }

    public int length() {
        return entries.size();
    }

    public Entry get(int index) {
        return entries.get(index);
    }

    public interface Entry {
    }
}
