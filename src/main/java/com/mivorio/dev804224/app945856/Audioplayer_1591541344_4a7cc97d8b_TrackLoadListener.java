/*
 * Passes AudioLoader results for one item back to the player. A successful load goes to
 * onAudioInfoLoaded together with the item, and every error posts the error runnable after
 * possibly recording the failing URL.
 */
package com.mivorio.dev804224.app945856;

final class Audioplayer_1591541344_4a7cc97d8b_TrackLoadListener implements AudioLoader.LoadListener {
    final Audioplayer_1591541344_4a7cc97d8b player;
    final AudioItem item;

    Audioplayer_1591541344_4a7cc97d8b_TrackLoadListener(Audioplayer_1591541344_4a7cc97d8b player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onLoaded(AudioInfo info) {
        player.onAudioInfoLoaded(item, info);
    }

    @Override
    public final void onError(String url, int code) {
        // Only codes ERROR_NOT_7HTML and ERROR_HTTP record the URL as the player's lastBadStreamUrl.
        // Other codes are ignored.
        switch (code) {
            case AudioLoader.ERROR_NOT_7HTML:
            case AudioLoader.ERROR_HTTP:
                player.lastBadStreamUrl = url;
                break;
            default:
                break;
        }
        // Posted through runOnUiThread so the dialog change and toast run on the UI thread,
        // whatever thread calls onError.
        player.runOnUiThread(new Audioplayer_1591541344_4a7cc97d8b_TrackInfoErrorRunnable(player));
    }
}
