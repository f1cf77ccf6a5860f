/*
 * Fills the player's info dialog from the item alone, with no track data, then shows dialog 2
 * after removing dialog 3 and clearing the pending request.
 */
package com.mivorio.dev804224.app945856;

final class Audioplayer_1591541344_4a7cc97d8b_TrackInfoFallbackRunnable implements Runnable {
    final Audioplayer_1591541344_4a7cc97d8b player;
    final AudioItem item;

    Audioplayer_1591541344_4a7cc97d8b_TrackInfoFallbackRunnable(Audioplayer_1591541344_4a7cc97d8b player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void run() {
        player.removeDialog(3);
        player.clearInfoRequest();
        // Unlike the callback listener, this updates the controls before infoDialogShown becomes
        // true.
        player.updatePlayerControls();
        player.infoItemTitle = item.title;
        // Track fields are emptied, so only the item's title and description show.
        player.infoTitle = "";
        player.infoArtist = "";
        player.infoAlbum = "";
        player.infoShoutcast = "";
        player.infoItemDescription = item.description;
        player.applyTrackInfo();
        player.infoDialogShown = true;
        player.showDialog(2);
    }
}
