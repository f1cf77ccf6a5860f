/*
 * As a Runnable, it leaves the choice of thread to whoever posts it, and it works only through the
 * owner's fields and dialog methods. Dialog 3 is removed first, then the view is reset and
 * refreshed. The fields are written before applyTrackInfoView copies them in, and showingTrackInfo
 * is raised before showDialog(2).
 */
package com.mivorio.dev804224.app945856;

/**
 * Fallback that opens dialog 2 with only the item's title and description, blanking the other track
 * fields.
 */
final class Audioplayer_1591541552_78d808661d_TrackInfoFallbackRunnable implements Runnable {
    final Audioplayer_1591541552_78d808661d owner;
    final AudioItem item;

    Audioplayer_1591541552_78d808661d_TrackInfoFallbackRunnable(Audioplayer_1591541552_78d808661d owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.resetTrackInfoView();
        this.owner.updateTrackInfoDisplay();
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.applyTrackInfoView();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
