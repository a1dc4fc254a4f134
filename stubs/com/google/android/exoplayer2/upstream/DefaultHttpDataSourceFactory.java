// Stand-in for ExoPlayer 2 (a player: decoding, rendering and the audio device are not rebuilt here).
// Opens http and https sources, following redirects, across protocols where allowed.
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DefaultHttpDataSourceFactory {
    private static final int MAX_REDIRECTS = 20;
    private final String userAgent;
    private final int connectTimeoutMillis;
    private final int readTimeoutMillis;
    private final boolean allowCrossProtocolRedirects;

    /** The transfer listener is not used here. */
    public DefaultHttpDataSourceFactory(String userAgent, Object listener, int connectTimeoutMillis,
                                        int readTimeoutMillis, boolean allowCrossProtocolRedirects) {
        this.userAgent = userAgent;
        this.connectTimeoutMillis = connectTimeoutMillis;
        this.readTimeoutMillis = readTimeoutMillis;
        this.allowCrossProtocolRedirects = allowCrossProtocolRedirects;
    }

    public InputStream open(Uri uri) throws IOException {
        URL url = new URL(uri.toString());
        for (int redirects = 0; ; redirects++) {
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestProperty("User-Agent", userAgent);
            connection.setConnectTimeout(connectTimeoutMillis);
            connection.setReadTimeout(readTimeoutMillis);
            connection.setInstanceFollowRedirects(false);
            int code;
            try {
                code = connection.getResponseCode();
            } catch (IOException e) {
                throw new IOException("Unable to connect to " + uri, e);
            }
            String location = connection.getHeaderField("Location");
            // Any 3xx with a Location redirects in this stub; ExoPlayer follows only 300 to 303,
            // 307 and 308.
            if (code / 100 == 3 && location != null && redirects < MAX_REDIRECTS) {
                connection.disconnect();
                URL next = new URL(url, location);
                if (!allowCrossProtocolRedirects && !next.getProtocol().equals(url.getProtocol())) {
                    throw new IOException("Disallowed cross-protocol redirect to " + next);
                }
                url = next;
            } else if (code / 100 != 2) {
                connection.disconnect();
                // Plain IOExceptions in this stub; ExoPlayer throws HttpDataSourceException, and
                // InvalidResponseCodeException for a code outside 2xx.
                throw new IOException("Response code: " + code);
            } else {
                // Closing disconnects, which also ends a read that is waiting on the network.
                return new FilterInputStream(connection.getInputStream()) {
                    @Override
                    public void close() {
                        connection.disconnect();
                    }
                };
            }
        }
    }
}
