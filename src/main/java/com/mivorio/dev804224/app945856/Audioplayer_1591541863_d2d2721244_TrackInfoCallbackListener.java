/*
 * Receives track info for one captured item and moves the owner from dialog 3 to dialog 2. Title
 * and description always come from the item. Artist, album and year come from the info, or are
 * blank when it is null. After applyTrackInfoView and the showing flag are set,
 * updateTrackInfoDisplay runs and dialog 2 opens.
 */
package com.mivorio.dev804224.app945856;

final class Audioplayer_1591541863_d2d2721244_TrackInfoCallbackListener implements TrackInfoCallback {
    final Audioplayer_1591541863_d2d2721244 owner;
    final AudioItem item;

    Audioplayer_1591541863_d2d2721244_TrackInfoCallbackListener(Audioplayer_1591541863_d2d2721244 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        owner.removeDialog(3);
        owner.resetTrackInfoView();
        owner.trackInfoTitle = item.title;
        if (trackInfo != null)
        {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // Shoutcast text is blanked whether or not info arrived.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.applyTrackInfoView();
        // Set before showDialog(2) so the dialog is built with the flag already true.
        owner.showingTrackInfo = true;
        owner.updateTrackInfoDisplay();
        owner.showDialog(2);
    }
}
