/*
 * Fills the player's info fields from a track-info result, then shows dialog 2 after removing
 * dialog 3. When the result is null, title, artist and album are blanked, while the item's own
 * title and description are copied in either case. applyTrackInfo runs only after every field is
 * set, and updatePlayerControls runs after infoDialogShown becomes true, so both see the new
 * values.
 */
package com.mivorio.dev804224.app945856;

final class Audioplayer_1591541344_4a7cc97d8b_TrackInfoCallbackListener implements TrackInfoCallback {
    final Audioplayer_1591541344_4a7cc97d8b player;
    final AudioItem item;

    Audioplayer_1591541344_4a7cc97d8b_TrackInfoCallbackListener(Audioplayer_1591541344_4a7cc97d8b player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        player.removeDialog(3);
        player.clearInfoRequest();
        player.infoItemTitle = item.title;
        if (info != null) {
            player.infoTitle = info.title;
            player.infoArtist = info.artist;
            player.infoAlbum = info.album;
        } else {
            player.infoTitle = "";
            player.infoArtist = "";
            player.infoAlbum = "";
        }

        // The Shoutcast figures are always cleared, whatever info holds.
        player.infoShoutcast = "";
        player.infoItemDescription = item.description;
        player.applyTrackInfo();
        player.infoDialogShown = true;
        player.updatePlayerControls();
        player.showDialog(2);
    }
}
