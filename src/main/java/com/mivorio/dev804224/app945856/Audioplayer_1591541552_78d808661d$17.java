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
        Audioplayer_1591541552_78d808661d.access$4500(this.this$0);
        this.this$0.trackTitle = this.val$item.title;
        // A null info still opens the dialog, with artist, album and year left blank.
        if (info != null) {
            this.this$0.trackArtist = info.artist;
            this.this$0.trackAlbum = info.album;
            this.this$0.trackYear = info.year;
        } else {
            this.this$0.trackArtist = "";
            this.this$0.trackAlbum = "";
            this.this$0.trackYear = "";
        }
        // Always blank on this path.
        this.this$0.trackComment = "";
        this.this$0.trackUrl = this.val$item.description;
        Audioplayer_1591541552_78d808661d.access$4300(this.this$0);
        this.this$0.trackInfoAvailable = true;
        Audioplayer_1591541552_78d808661d.access$4700(this.this$0);
        this.this$0.showDialog(2);
    }
}
