package com.mivorio.dev804224.app945856;

import android.os.AsyncTask;

/**
 * A track info lookup off the main thread; its handler gets the result.
 */
public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, AudioInfo> {
    final TrackInfoTaskHandler handler;

    TrackInfoTask(TrackInfoTaskHandler handler) {
        this.handler = handler;
    }

    @Override
    protected void onPostExecute(AudioInfo info) {
        handler.onTrackInfoLoaded(info);
    }
}
