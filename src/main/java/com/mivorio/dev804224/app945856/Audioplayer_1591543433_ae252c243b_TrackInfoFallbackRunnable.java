/*
 * Closes dialog 3 and opens dialog 2, which shows the captured item's title and description with
 * the artist, album, year and stream fields left blank.
 */
package com.mivorio.dev804224.app945856;

final class Audioplayer_1591543433_ae252c243b_TrackInfoFallbackRunnable implements Runnable {
    final Audioplayer_1591543433_ae252c243b player;
    /**
     * Its title and description are read only when run executes, not at construction.
     */
    final AudioItem item;

    Audioplayer_1591543433_ae252c243b_TrackInfoFallbackRunnable(Audioplayer_1591543433_ae252c243b player, AudioItem item) {
        this.item = item;
        this.player = player;
    }

    @Override
    public final void run() {
        // Shows dialog 2 with only the item's title and description. Other fields are blanked so
        // earlier values do not show.
        player.removeDialog(3);
        Audioplayer_1591543433_ae252c243b.clearLoadingDialog(player);
        Audioplayer_1591543433_ae252c243b.refreshTrackInfoView(player);
        player.trackInfoTitle = item.title;
        player.trackInfoArtist = "";
        player.trackInfoAlbum = "";
        player.trackInfoYear = "";
        player.trackInfoShoutcast = "";
        player.trackInfoDescription = item.description;
        Audioplayer_1591543433_ae252c243b.fillTrackInfoFields(player);
        // Set before showDialog, so the flag is already true when dialog 2 is prepared.
        player.showingTrackInfo = true;
        player.showDialog(2);
    }
}
