package com.mivorio.dev804224.app945856;

/**
 * A track's tags as its file gives them.
 */
public class TrackInfo {
    public String title, artist, album, year, genre;
}
