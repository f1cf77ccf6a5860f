package com.mivorio.dev804224.app945856;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads a URL in chunks to a temporary file beside the target, renamed to the target when
 * whole.
 */
public final class ChunkedDownloader {
    static final String TEMP_SUFFIX = ".tmp";

    public interface ProgressListener {
        /**
         * Bytes between two progress reports.
         */
        int getProgressStep();

        /**
         * The size the server announces, 0 when unknown.
         */
        void setTotalBytes(long totalBytes);

        /**
         * Returns true to cancel the download.
         */
        boolean onProgress(long progressBytes);
    }

    private ChunkedDownloader() {
    }

    /**
     * A response other than 2xx, or of a MIME type in unacceptableMimeTypes, throws IOException.
     * The last report comes with the whole size; a cancel at any report drops the temporary file
     * and leaves the target as it was.
     */
    public static void download(String fromUri, File toFile, String acceptHeader, Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException {
        File tempFile = new File(toFile.getPath() + TEMP_SUFFIX);
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
            }
            String mimeType = connection.getContentType();
            mimeType = mimeType == null ? "" : mimeType.split(";")[0].trim().toLowerCase(Locale.US);
            if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType)) {
                throw new IOException("Unacceptable content type " + mimeType + ": " + fromUri);
            }
            listener.setTotalBytes(Math.max(connection.getContentLength(), 0));
            boolean cancelled = false;
            long bytes = 0;
            long reported = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(tempFile);
            try {
                byte[] buffer = new byte[8192];
                for (int n = in.read(buffer); n != -1 && !cancelled; n = in.read(buffer)) {
                    out.write(buffer, 0, n);
                    bytes += n;
                    if (bytes - reported >= listener.getProgressStep()) {
                        reported = bytes;
                        cancelled = listener.onProgress(bytes);
                    }
                }
            }
            finally {
                out.close();
                in.close();
            }
            if (!cancelled && !listener.onProgress(bytes)) {
                if ((toFile.exists() && !toFile.delete()) || !tempFile.renameTo(toFile)) {
                    throw new IOException("Unable to rename " + tempFile + " to " + toFile);
                }
            }
        }
        finally {
            connection.disconnect();
            tempFile.delete();
        }
    }
}
