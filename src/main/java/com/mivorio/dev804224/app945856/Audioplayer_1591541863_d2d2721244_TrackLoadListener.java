/*
 * Receives the outcome of one track info lookup for a fixed item. On success it passes the info to
 * the owning player, and on failure it may record the URL before queuing the error display on the
 * UI thread.
 */
package com.mivorio.dev804224.app945856;

final class Audioplayer_1591541863_d2d2721244_TrackLoadListener implements AudioLoader.LoadListener {
    final Audioplayer_1591541863_d2d2721244 owner;
    final AudioItem item;

    Audioplayer_1591541863_d2d2721244_TrackLoadListener(Audioplayer_1591541863_d2d2721244 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onLoaded(AudioInfo info)
    {
        owner.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String url, int code)
    {
        // Only codes ERROR_NOT_7HTML and ERROR_HTTP store the URL. Other codes are ignored here.
        if (code == AudioLoader.ERROR_NOT_7HTML || code == AudioLoader.ERROR_HTTP)
            owner.lastBadStreamUrl = url;
        // The error runnable is queued for every code, whether or not the URL was stored.
        owner.runOnUiThread(new Audioplayer_1591541863_d2d2721244_TrackInfoErrorRunnable(owner));
    }
}
