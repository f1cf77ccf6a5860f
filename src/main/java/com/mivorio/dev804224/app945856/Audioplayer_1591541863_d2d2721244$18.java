package com.mivorio.dev804224.app945856;

final class Audioplayer_1591541863_d2d2721244$18 implements Runnable {
    final Audioplayer_1591541863_d2d2721244 this$0;
    final AudioItem val$a;

    Audioplayer_1591541863_d2d2721244$18(Audioplayer_1591541863_d2d2721244 audioplayer, AudioItem audioitem)
    {
        this$0 = audioplayer;
        val$a = audioitem;
    }

    @Override
    public final void run()
    {
        // Fills only the title and description. All other info fields are cleared to empty strings
        // before dialog 2 is shown.
        this$0.removeDialog(3);
        this$0.resetTrackInfoView();
        this$0.updateTrackInfoDisplay();
        this$0.trackInfoTitle = val$a.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$a.description;
        this$0.applyTrackInfoView();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
