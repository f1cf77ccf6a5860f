package com.mivorio.dev804224.app945856;

/**
 * Fallback that opens dialog 2 with only the item's title and URL, blanking the other track
 * fields.
 */
final class Audioplayer_1591541552_78d808661d$18 implements Runnable {
    final /* synthetic */ Audioplayer_1591541552_78d808661d this$0;
    final /* synthetic */ AudioItem val$item;

    Audioplayer_1591541552_78d808661d$18(Audioplayer_1591541552_78d808661d audioplayer_1591541552_78d808661d, AudioItem audioItem) {
        this.this$0 = audioplayer_1591541552_78d808661d;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before dialog 2 is shown.
        this.this$0.removeDialog(3);
        this.this$0.resetTrackInfoView();
        this.this$0.updateTrackInfoDisplay();
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.applyTrackInfoView();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
