/*
 * Resets the owner's track-info view and fields, keeping only the captured item's title and
 * description, then marks track info as showing and opens dialog 2 after removing dialog 3. Every
 * field is written before applyTrackInfoView, and that call comes before showDialog.
 */
package com.mivorio.dev804224.app945856;

final class Audioplayer_1591541863_d2d2721244_TrackInfoFallbackRunnable implements Runnable {
    final Audioplayer_1591541863_d2d2721244 owner;
    final AudioItem item;

    Audioplayer_1591541863_d2d2721244_TrackInfoFallbackRunnable(Audioplayer_1591541863_d2d2721244 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.resetTrackInfoView();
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
