package com.mivorio.dev804224.app945856;

/**
 * Gets a track's tags; null when the track has none to give.
 */
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
