/*
 * Shows dialog 2 built from the AudioItem alone, with artist, album, year and shoutcast left
 * empty, after removing dialog 3.
 */
package com.mivorio.dev804224.app945856;

final class TrackInfoFallbackRunnable implements Runnable {
    final Audioplayer_1591543064_71f6fbb660 owner;
    final AudioItem item;
    TrackInfoFallbackRunnable(Audioplayer_1591543064_71f6fbb660 owner, AudioItem item) { this.owner = owner; this.item = item; }
    @Override
    public void run() {
        owner.removeDialog(3);
        owner.resetTrackInfoView();
        // Unlike TrackInfoCallbackListener, updateTrackInfoDisplay runs here before the fields are
        // filled and before showingTrackInfo is set.
        owner.updateTrackInfoDisplay();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.applyTrackInfoView();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
