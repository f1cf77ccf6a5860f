package com.mivorio.dev804224.app945856;

import android.media.MediaMetadataRetriever;

/**
 * A track's tags as its file gives them.
 */
public class TrackInfo {
    public String title, artist, album, year, genre;

    /** The tags a file's retriever holds; null when it has none of them. */
    static TrackInfo read(MediaMetadataRetriever retriever) {
        TrackInfo tags = new TrackInfo();
        tags.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        tags.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        tags.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        tags.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        tags.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
        boolean none = tags.title == null && tags.artist == null && tags.album == null && tags.year == null && tags.genre == null;
        return none ? null : tags;
    }
}
