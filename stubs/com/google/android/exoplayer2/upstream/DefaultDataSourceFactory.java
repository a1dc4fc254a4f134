// Stand-in for ExoPlayer 2 (a player: decoding, rendering and the audio device are not rebuilt here).
// Reads a file path or file: uri from disk and hands http and https to the http factory.
package com.google.android.exoplayer2.upstream;

import android.content.Context;
import android.net.Uri;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class DefaultDataSourceFactory {
    private final DefaultHttpDataSourceFactory baseDataSourceFactory;

    /** The transfer listener is not used here. */
    public DefaultDataSourceFactory(Context context, Object listener, DefaultHttpDataSourceFactory baseDataSourceFactory) {
        this.baseDataSourceFactory = baseDataSourceFactory;
    }

    public InputStream open(Uri uri) throws IOException {
        String scheme = uri.getScheme();
        // Only files and http in this stub; ExoPlayer's DefaultDataSource also opens asset,
        // content, data and raw resource uris.
        if (scheme == null || scheme.equals("file")) {
            return new FileInputStream(uri.getPath());
        }
        return baseDataSourceFactory.open(uri);
    }
}
