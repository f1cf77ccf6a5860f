/*
 * Handles a finished track-info lookup by filling the player's track-info fields and swapping
 * dialog 3 for dialog 2. Artist, album and year come from the callback's TrackInfo, or become
 * empty strings when it is null.
 */
package com.mivorio.dev804224.app945856;

final class Audioplayer_1591543433_ae252c243b_TrackInfoCallbackListener implements TrackInfoCallback {
    final Audioplayer_1591543433_ae252c243b player;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo info) {
        player.removeDialog(3);
        Audioplayer_1591543433_ae252c243b.clearLoadingDialog(player);
        // Title and description always come from the captured item.
        player.trackInfoTitle = item.title;
        if (info != null) {
            player.trackInfoArtist = info.artist;
            player.trackInfoAlbum = info.album;
            player.trackInfoYear = info.year;
        } else {
            player.trackInfoArtist = "";
            player.trackInfoAlbum = "";
            player.trackInfoYear = "";
        }
        // Cleared on every call, so a value left from an earlier lookup never shows.
        player.trackInfoShoutcast = "";
        player.trackInfoDescription = item.description;
        // The fields are filled and the view refreshed before showDialog, so dialog 2 opens on the
        // new values.
        Audioplayer_1591543433_ae252c243b.fillTrackInfoFields(player);
        player.showingTrackInfo = true;
        Audioplayer_1591543433_ae252c243b.refreshTrackInfoView(player);
        player.showDialog(2);
    }

    Audioplayer_1591543433_ae252c243b_TrackInfoCallbackListener(Audioplayer_1591543433_ae252c243b player, AudioItem item) {
        this.item = item;
        this.player = player;
    }
}
