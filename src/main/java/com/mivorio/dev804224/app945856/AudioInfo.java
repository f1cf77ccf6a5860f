package com.mivorio.dev804224.app945856;

import android.text.Html;

/**
 * What a track info lookup found: a stream server's figures, or a file's title and bitrate.
 * empty() is the one "nothing found" value; callers compare with it by identity.
 */
public class AudioInfo {
    private static final AudioInfo EMPTY = new AudioInfo();

    public int currentListeners, status, peakListeners, maxListeners, uniqueListeners, bitrate;
    String songTitle = "";
    /** A file's tags (FileMetadataTask, AssetMetadataTask), for the screens that show them. */
    TrackInfo tags;

    public static AudioInfo empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }

    /**
     * Reads a Shoutcast 7.html page, whose text is "current listeners,status,peak,max,unique
     * listeners,bitrate,song title" (the title may hold commas). Null for any other page.
     */
    static AudioInfo parse(String html) {
        String[] fields = Html.fromHtml(html).toString().trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        AudioInfo info = new AudioInfo();
        try {
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.status = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        info.songTitle = fields[6].trim();
        return info;
    }
}
