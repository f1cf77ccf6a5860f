/*
 * Fills the owner's track-info fields once track info arrives, then removes dialog 3 and shows
 * dialog 2. A null TrackInfo leaves artist, album and year empty.
 */
package com.mivorio.dev804224.app945856;

final class TrackInfoCallbackListener implements TrackInfoCallback {
    final Audioplayer_1591543064_71f6fbb660 owner;
    final AudioItem item;
    TrackInfoCallbackListener(Audioplayer_1591543064_71f6fbb660 owner, AudioItem item) { this.owner = owner; this.item = item; }
    @Override
    public void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.resetTrackInfoView();
        // Title and description always come from the AudioItem rather than from the callback, and
        // the shoutcast field is always cleared.
        owner.trackInfoTitle = item.title;
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // The fields are set between resetTrackInfoView and applyTrackInfoView, and
        // showingTrackInfo is set before updateTrackInfoDisplay runs.
        owner.applyTrackInfoView();
        owner.showingTrackInfo = true;
        owner.updateTrackInfoDisplay();
        owner.showDialog(2);
    }
}
