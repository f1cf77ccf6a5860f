package com.mivorio.dev804224.app945856;

final class Audioplayer_1591541863_d2d2721244$17 implements TrackInfoCallback {
    final Audioplayer_1591541863_d2d2721244 this$0;
    final AudioItem val$a;

    Audioplayer_1591541863_d2d2721244$17(Audioplayer_1591541863_d2d2721244 audioplayer, AudioItem audioitem)
    {
        this$0 = audioplayer;
        val$a = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        this$0.removeDialog(3);
        Audioplayer_1591541863_d2d2721244.access$4500(this$0);
        this$0.infoTitle = val$a.title;
        if (trackinfo != null)
        {
            this$0.infoArtist = trackinfo.artist;
            this$0.infoAlbum = trackinfo.album;
            this$0.infoGenre = trackinfo.genre;
        } else
        {
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
            this$0.infoGenre = "";
        }
        this$0.infoExtra = "";
        this$0.infoDescription = val$a.description;
        Audioplayer_1591541863_d2d2721244.access$4300(this$0);
        // Set before showDialog(2) so the dialog is built with the flag already true.
        this$0.showingTrackInfo = true;
        Audioplayer_1591541863_d2d2721244.access$4700(this$0);
        this$0.showDialog(2);
    }
}
