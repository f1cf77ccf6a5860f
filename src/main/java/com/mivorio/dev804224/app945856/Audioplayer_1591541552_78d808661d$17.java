package com.mivorio.dev804224.app945856;

/**
 * Fills the track fields from the captured item and the returned info, then replaces dialog 3 with
 * dialog 2.
 */
final class Audioplayer_1591541552_78d808661d$17 implements TrackInfoCallback {
    final /* synthetic */ Audioplayer_1591541552_78d808661d this$0;
    final /* synthetic */ AudioItem val$item;

    Audioplayer_1591541552_78d808661d$17(Audioplayer_1591541552_78d808661d audioplayer_1591541552_78d808661d, AudioItem audioItem) {
        this.this$0 = audioplayer_1591541552_78d808661d;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.this$0.removeDialog(3);
        this.this$0.resetTrackInfoView();
        this.this$0.trackInfoTitle = this.val$item.title;
        // A null info still opens the dialog, with artist, album and year left blank.
        if (info != null) {
            this.this$0.trackInfoArtist = info.artist;
            this.this$0.trackInfoAlbum = info.album;
            this.this$0.trackInfoYear = info.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // Always blank on this path.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.applyTrackInfoView();
        this.this$0.showingTrackInfo = true;
        this.this$0.updateTrackInfoDisplay();
        this.this$0.showDialog(2);
    }
}
