/*
 * Fills the owner's track-info fields from a finished lookup, then opens dialog 2 after removing
 * dialog 3 and resetting the info view. The title and description always come from the captured
 * AudioItem. Artist, album and year come from the TrackInfo, and the shoutcast field is always
 * blanked.
 */
package com.mivorio.dev804224.app945856;

final class Audioplayer_1591541552_78d808661d_TrackInfoCallbackListener implements TrackInfoCallback {
    final Audioplayer_1591541552_78d808661d owner;
    final AudioItem item;

    Audioplayer_1591541552_78d808661d_TrackInfoCallbackListener(Audioplayer_1591541552_78d808661d owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.owner.removeDialog(3);
        this.owner.resetTrackInfoView();
        this.owner.trackInfoTitle = this.item.title;
        // A null result still opens the dialog, with artist, album and year left empty.
        if (info != null) {
            this.owner.trackInfoArtist = info.artist;
            this.owner.trackInfoAlbum = info.album;
            this.owner.trackInfoYear = info.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.applyTrackInfoView();
        this.owner.showingTrackInfo = true;
        this.owner.updateTrackInfoDisplay();
        this.owner.showDialog(2);
    }
}
