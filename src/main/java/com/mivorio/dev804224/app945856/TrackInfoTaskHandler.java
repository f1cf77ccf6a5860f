package com.mivorio.dev804224.app945856;

/**
 * Gets a TrackInfoTask's result on the main thread: AudioInfo.empty() when nothing was found.
 */
public interface TrackInfoTaskHandler {
    void onTrackInfoLoaded(AudioInfo info);
}
