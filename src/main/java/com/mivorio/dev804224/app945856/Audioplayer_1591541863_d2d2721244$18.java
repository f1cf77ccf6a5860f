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
        Audioplayer_1591541863_d2d2721244.access$4500(this$0);
        Audioplayer_1591541863_d2d2721244.access$4700(this$0);
        this$0.infoTitle = val$a.title;
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoGenre = "";
        this$0.infoExtra = "";
        this$0.infoDescription = val$a.description;
        Audioplayer_1591541863_d2d2721244.access$4300(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
