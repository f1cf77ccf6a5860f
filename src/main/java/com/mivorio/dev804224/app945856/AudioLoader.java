/*
 * Fetches the 7.html status page from the host and port of a stream URL in the background and
 * parses it with AudioInfo.parse. onPostExecute hands the outcome to the LoadListener: the parsed
 * info, or else the requested URL with the error code that doInBackground left in the error field.
 */
package com.mivorio.dev804224.app945856;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the figures of a live stream's server from its /7.html page.
 */
public class AudioLoader extends TrackInfoTask<String> {
    /** Errors: the server answered with an error status, could not be reached, or sent no 7.html. */
    static final int ERROR_HTTP = -1, ERROR_NETWORK = -2, ERROR_NOT_7HTML = -3;

    public interface LoadListener {
        void onLoaded(AudioInfo info);

        void onError(String url, int code);
    }

    private final LoadListener listener;
    private String url;
    private int error;

    public AudioLoader(LoadListener listener) {
        // The base gets no handler; this class reports through its own listener in onPostExecute
        // instead.
        super(null);
        this.listener = listener;
    }

    @Override
    protected AudioInfo doInBackground(String... urls) {
        url = urls[0];
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(url);
            connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
            // A Shoutcast server sends the page, not the stream, only to a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                error = ERROR_HTTP;
                return null;
            }
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            InputStream in = connection.getInputStream();
            byte[] buffer = new byte[4096];
            // Stops at the end of the stream or once 64 KiB are gathered; the size is checked
            // before each write, so the page can run up to 4095 bytes past 65536.
            for (int n; (n = in.read(buffer)) > 0 && page.size() < 65536; ) {
                page.write(buffer, 0, n);
            }
            AudioInfo info = AudioInfo.parse(page.toString("UTF-8"));
            // A 200 page that does not parse as seven comma-separated fields counts as
            // ERROR_NOT_7HTML; 0 marks success.
            error = info == null ? ERROR_NOT_7HTML : 0;
            return info;
        } catch (IOException e) {
            error = ERROR_NETWORK;
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(AudioInfo info) {
        if (info != null) {
            listener.onLoaded(info);
        } else {
            listener.onError(url, error);
        }
    }
}
