package com.mivorio.dev804224.app945856;

/**
 * Passes the loaded AudioInfo for the captured item on to showTrackInfo.
 */
final class Audioplayer_1591541552_78d808661d_TrackLoadListener implements AudioLoader.LoadListener {
    final Audioplayer_1591541552_78d808661d owner;
    final AudioItem item;

    Audioplayer_1591541552_78d808661d_TrackLoadListener(Audioplayer_1591541552_78d808661d owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onLoaded(AudioInfo info) {
        this.owner.showTrackInfo(this.item, info);
    }

    @Override
    public final void onError(String url, int code) {
        // Only codes ERROR_NOT_7HTML and ERROR_HTTP store the URL in lastBadStreamUrl; any other
        // error code is dropped.
        if (code == AudioLoader.ERROR_NOT_7HTML || code == AudioLoader.ERROR_HTTP) {
            this.owner.lastBadStreamUrl = url;
        }
        this.owner.runOnUiThread(new Audioplayer_1591541552_78d808661d_TrackInfoErrorRunnable(this.owner));
    }
}
