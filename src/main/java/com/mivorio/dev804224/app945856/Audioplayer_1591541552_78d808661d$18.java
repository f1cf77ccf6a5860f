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
        Audioplayer_1591541552_78d808661d.access$4500(this.this$0);
        Audioplayer_1591541552_78d808661d.access$4700(this.this$0);
        this.this$0.trackTitle = this.val$item.title;
        this.this$0.trackArtist = "";
        this.this$0.trackAlbum = "";
        this.this$0.trackYear = "";
        this.this$0.trackComment = "";
        this.this$0.trackUrl = this.val$item.description;
        Audioplayer_1591541552_78d808661d.access$4300(this.this$0);
        this.this$0.trackInfoAvailable = true;
        this.this$0.showDialog(2);
    }
}
