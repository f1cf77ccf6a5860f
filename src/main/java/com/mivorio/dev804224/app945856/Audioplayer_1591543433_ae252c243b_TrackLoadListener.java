/*
 * Receives the outcome of an AudioLoader request for one item. On success it hands the AudioInfo
 * and the captured item to applyLoadedTrackInfo; on failure it may note the bad URL, then shows
 * the error on the UI thread.
 */
package com.mivorio.dev804224.app945856;

final class Audioplayer_1591543433_ae252c243b_TrackLoadListener implements AudioLoader.LoadListener {
    final Audioplayer_1591543433_ae252c243b player;
    final AudioItem item;

    @Override
    public final void onError(String url, int code) {
        // Only error codes ERROR_HTTP and ERROR_NOT_7HTML record the URL in lastBadStreamUrl. Other
        // codes are ignored.
        if (code == AudioLoader.ERROR_NOT_7HTML || code == AudioLoader.ERROR_HTTP) {
            player.lastBadStreamUrl = url;
        }
        // runOnUiThread runs the runnable at once when already on the UI thread and posts it
        // otherwise, so the dialog and toast are handled only there.
        player.runOnUiThread(new Audioplayer_1591543433_ae252c243b_TrackInfoErrorRunnable(player));
    }

    Audioplayer_1591543433_ae252c243b_TrackLoadListener(Audioplayer_1591543433_ae252c243b player, AudioItem item) {
        this.item = item;
        this.player = player;
    }

    @Override
    public final void onLoaded(AudioInfo info) {
        // Unlike onError, this does not switch threads; applyLoadedTrackInfo runs on whichever
        // thread AudioLoader calls back on.
        Audioplayer_1591543433_ae252c243b.applyLoadedTrackInfo(player, item, info);
    }
}
