package com.mivorio.dev804224.app945856;

/**
 * An AudioLoader for a TrackInfoTaskHandler: a stream whose figures can't be read gives
 * AudioInfo.empty(), so the track's own details still show.
 */
public class ShoutcastInfoTask extends AudioLoader {
    public ShoutcastInfoTask(final TrackInfoTaskHandler handler) {
        super(new LoadListener() {
            @Override
            public void onLoaded(AudioInfo info) {
                handler.onTrackInfoLoaded(info);
            }

            @Override
            public void onError(String message, int code) {
                handler.onTrackInfoLoaded(AudioInfo.empty());
            }
        });
    }
}
