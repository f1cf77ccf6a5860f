/*
 * Reads a local path or an http(s) url with MediaMetadataRetriever in the background and turns its
 * title, bitrate and tag reading into an AudioInfo. Any runtime failure gives AudioInfo.empty(),
 * and the finally block releases the retriever however reading ends.
 */
package com.mivorio.dev804224.app945856;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the title and bitrate tags of a file, by path or by http(s) url.
 */
public class FileMetadataTask extends TrackInfoTask<String> {
    public FileMetadataTask(TrackInfoTaskHandler handler) {
        super(handler);
    }

    @Override
    protected AudioInfo doInBackground(String... paths) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (paths[0].startsWith("http://") || paths[0].startsWith("https://")) {
                // Network urls go through the overload that takes request headers, here an empty
                // map.
                retriever.setDataSource(paths[0], new HashMap<String, String>());
            } else {
                retriever.setDataSource(paths[0]);
            }
            return read(retriever);
        } catch (RuntimeException e) {
            // Covers setDataSource failures and a bitrate tag that does not parse, so the task
            // yields an empty info instead of throwing.
            return AudioInfo.empty();
        } finally {
            release(retriever);
        }
    }

    /** AudioInfo.empty() when the source has no tag at all. */
    static AudioInfo read(MediaMetadataRetriever retriever) {
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
        TrackInfo tags = TrackInfo.read(retriever);
        if (bitrate == null && tags == null) {
            return AudioInfo.empty();
        }
        AudioInfo info = new AudioInfo();
        info.songTitle = title == null ? "" : title;
        // Integer division by 1000: a tag of "128000" gives 128 and "999" gives 0.
        info.bitrate = bitrate == null ? 0 : Integer.parseInt(bitrate) / 1000;
        info.tags = tags;
        return info;
    }

    /**
     * Release failures are swallowed so the finally block in doInBackground cannot replace the
     * result with an exception.
     */
    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException | RuntimeException e) {
            // nothing left to free
        }
    }
}
