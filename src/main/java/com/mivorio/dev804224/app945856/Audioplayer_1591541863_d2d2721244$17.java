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
        this$0.resetTrackInfoView();
        this$0.trackInfoTitle = val$a.title;
        if (trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$a.description;
        this$0.applyTrackInfoView();
        // Set before showDialog(2) so the dialog is built with the flag already true.
        this$0.showingTrackInfo = true;
        this$0.updateTrackInfoDisplay();
        this$0.showDialog(2);
    }
}
