// Stand-in for ExoPlayer 2 (a player: decoding, rendering and the audio device are not rebuilt here).
// It opens and reads the media off the thread that made it, tells its listeners and metadata outputs on
// that thread, and runs the position with the clock while it is ready and playing.
package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.metadata.MetadataOutput;
import com.google.android.exoplayer2.source.ExtractorMediaSource;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SimpleExoPlayer {
    private final Handler handler = new Handler(Looper.myLooper());
    private final List<Player.EventListener> listeners = new CopyOnWriteArrayList<>();
    private final List<MetadataOutput> metadataOutputs = new CopyOnWriteArrayList<>();
    private int state = Player.STATE_IDLE;
    private boolean playWhenReady;
    private long positionMs;
    private long positionSetAtMs;
    private Loader loader;

    public void addListener(Player.EventListener listener) {
        listeners.add(listener);
    }

    public void addMetadataOutput(MetadataOutput output) {
        metadataOutputs.add(output);
    }

    public void prepare(ExtractorMediaSource mediaSource) {
        cancelLoading();
        setState(playWhenReady, Player.STATE_BUFFERING);
        seekTo(0);
        loader = new Loader(mediaSource);
        loader.start();
    }

    public void stop() {
        cancelLoading();
        setState(playWhenReady, Player.STATE_IDLE);
    }

    /** Drops the source and the listeners; the player is not used after this. */
    public void release() {
        cancelLoading();
        listeners.clear();
        metadataOutputs.clear();
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        setState(playWhenReady, state);
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public int getPlaybackState() {
        return state;
    }

    public void seekTo(long positionMs) {
        // In this stub a seek only rebases the clock: nothing reloads and no listener hears of it,
        // while ExoPlayer seeks the source and reports a position discontinuity.
        this.positionMs = positionMs;
        positionSetAtMs = SystemClock.elapsedRealtime();
    }

    public long getCurrentPosition() {
        boolean running = state == Player.STATE_READY && playWhenReady;
        // In this stub the position grows with the clock, even past the media's end, since no
        // duration is known; ExoPlayer's position stops at the end.
        return running ? positionMs + SystemClock.elapsedRealtime() - positionSetAtMs : positionMs;
    }

    /** Nothing is decoded ahead of the position here. */
    public long getBufferedPosition() {
        return getCurrentPosition();
    }

    public long getDuration() {
        // Always unset in this stub; ExoPlayer reports the length once it is known.
        return C.TIME_UNSET;
    }

    private void setState(boolean playWhenReady, int state) {
        seekTo(getCurrentPosition());
        boolean changed = playWhenReady != this.playWhenReady || state != this.state;
        this.playWhenReady = playWhenReady;
        this.state = state;
        if (changed) {
            for (Player.EventListener listener : listeners) {
                listener.onPlayerStateChanged(playWhenReady, state);
            }
        }
    }

    private void cancelLoading() {
        if (loader != null) {
            loader.cancel();
            loader = null;
        }
    }

    /** Opens the source, hands on the metadata at its head and reads it to its end. */
    private final class Loader extends Thread {
        private final ExtractorMediaSource mediaSource;
        private volatile InputStream stream;
        private volatile boolean cancelled;

        Loader(ExtractorMediaSource mediaSource) {
            this.mediaSource = mediaSource;
            setDaemon(true);
        }

        @Override
        public void run() {
            try (InputStream in = mediaSource.open()) {
                stream = in;
                if (cancelled) return;
                Metadata metadata = ExtractorMediaSource.readId3(in);
                post(() -> {
                    setState(playWhenReady, Player.STATE_READY);
                    if (metadata.length() > 0) {
                        for (MetadataOutput output : metadataOutputs) {
                            output.onMetadata(metadata);
                        }
                    }
                });
                byte[] buffer = new byte[8192];
                while (in.read(buffer) != -1) {
                    if (cancelled) return;
                }
                // ENDED comes once every byte is read, however far playback has got; ExoPlayer
                // ends only when playback reaches the end.
                post(() -> setState(playWhenReady, Player.STATE_ENDED));
            } catch (IOException e) {
                post(() -> {
                    setState(playWhenReady, Player.STATE_IDLE);
                    for (Player.EventListener listener : listeners) {
                        listener.onPlayerError(new ExoPlaybackException(ExoPlaybackException.TYPE_SOURCE, e));
                    }
                });
            }
        }

        /** Runs the event on the player's thread unless another source has come since. */
        private void post(Runnable event) {
            handler.post(() -> {
                if (loader == this) event.run();
            });
        }

        void cancel() {
            cancelled = true;
            InputStream in = stream;
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                    // The source is dropped either way.
                }
            }
        }
    }
}
