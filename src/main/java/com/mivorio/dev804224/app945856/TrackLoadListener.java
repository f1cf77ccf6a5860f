/*
 * Passes AudioLoader results for one AudioItem to the owner: success goes to onTrackInfoReady, and
 * failure posts TrackInfoErrorRunnable to the UI thread.
 */
package com.mivorio.dev804224.app945856;

final class TrackLoadListener implements AudioLoader.LoadListener {
    final Audioplayer_1591543064_71f6fbb660 owner;
    final AudioItem item;
    TrackLoadListener(Audioplayer_1591543064_71f6fbb660 owner, AudioItem item) { this.owner = owner; this.item = item; }
    @Override
    public void onLoaded(AudioInfo info) { owner.onTrackInfoReady(item, info); }
    /**
     * Only the assignment is conditional. The URL is remembered for ERROR_NOT_7HTML and
     * ERROR_HTTP, but the error runnable is posted for every code.
     */
    @Override
    public void onError(String url, int code) { if (code == AudioLoader.ERROR_NOT_7HTML || code == AudioLoader.ERROR_HTTP) owner.lastBadStreamUrl = url; owner.runOnUiThread(new TrackInfoErrorRunnable(owner)); }
}
