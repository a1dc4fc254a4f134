// Stand-in for ExoPlayer 2 (a player: decoding, rendering and the audio device are not rebuilt here).
// A media source: its uri opened through the data source chain, and the ID3v2 text frames at its head.
package com.google.android.exoplayer2.source;

import android.net.Uri;

import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.metadata.id3.TextInformationFrame;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class ExtractorMediaSource {
    private static final Charset[] ENCODINGS = {StandardCharsets.ISO_8859_1, StandardCharsets.UTF_16,
            StandardCharsets.UTF_16BE, StandardCharsets.UTF_8};
    private final DefaultDataSourceFactory dataSourceFactory;
    private final Uri uri;

    private ExtractorMediaSource(DefaultDataSourceFactory dataSourceFactory, Uri uri) {
        this.dataSourceFactory = dataSourceFactory;
        this.uri = uri;
    }

    public InputStream open() throws IOException {
        return new BufferedInputStream(dataSourceFactory.open(uri));
    }

    /** The text frames (T...) of an ID3v2.3 or v2.4 tag at the head of the stream; the stream is left after the tag. */
    public static Metadata readId3(InputStream in) throws IOException {
        // ExoPlayer's ID3 decoder also undoes unsynchronisation, skips an extended header and
        // reads version 2.2 tags and non-text frames; this stub reads frames straight after the
        // 10-byte header.
        List<Metadata.Entry> frames = new ArrayList<>();
        in.mark(10);
        byte[] header = in.readNBytes(10);
        if (header.length < 10 || header[0] != 'I' || header[1] != 'D' || header[2] != '3') {
            in.reset();
            return new Metadata(frames);
        }
        int version = header[3];
        byte[] tag = in.readNBytes(syncSafe(header, 6));
        for (int i = 0; i + 10 <= tag.length && tag[i] != 0; ) {
            String id = new String(tag, i, 4, StandardCharsets.ISO_8859_1);
            int size = version >= 4 ? syncSafe(tag, i + 4) : ByteBuffer.wrap(tag, i + 4, 4).getInt();
            int start = i + 10;
            if (size < 0 || start + size > tag.length) break;
            if (id.charAt(0) == 'T' && size > 1 && tag[start] >= 0 && tag[start] < ENCODINGS.length) {
                String text = new String(tag, start + 1, size - 1, ENCODINGS[tag[start]]);
                int end = text.indexOf('\0');
                frames.add(new TextInformationFrame(id, end < 0 ? text : text.substring(0, end)));
            }
            i = start + size;
        }
        return new Metadata(frames);
    }

    private static int syncSafe(byte[] bytes, int at) {
        return (bytes[at] & 0x7F) << 21 | (bytes[at + 1] & 0x7F) << 14 | (bytes[at + 2] & 0x7F) << 7 | (bytes[at + 3] & 0x7F);
    }

    public static final class Factory {
        private final DefaultDataSourceFactory dataSourceFactory;

        public Factory(DefaultDataSourceFactory dataSourceFactory) {
            this.dataSourceFactory = dataSourceFactory;
        }

        public ExtractorMediaSource createMediaSource(Uri uri) {
            return new ExtractorMediaSource(dataSourceFactory, uri);
        }
    }
}
