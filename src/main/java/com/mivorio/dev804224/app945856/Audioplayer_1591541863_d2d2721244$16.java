package com.mivorio.dev804224.app945856;

final class Audioplayer_1591541863_d2d2721244$16 implements AudioLoader.LoadListener {
    final Audioplayer_1591541863_d2d2721244 this$0;
    final AudioItem val$a;

    Audioplayer_1591541863_d2d2721244$16(Audioplayer_1591541863_d2d2721244 audioplayer, AudioItem audioitem)
    {
        this$0 = audioplayer;
        val$a = audioitem;
    }

    @Override
    public final void onLoaded(AudioInfo audioinfo)
    {
        this$0.loadTrackInfo(val$a, audioinfo);
    }

    @Override
    public final void onError(String message, int code)
    {
        // Only codes -3 and -1 store the message. Other codes are ignored here.
        if (code == -3 || code == -1)
            this$0.lastBadHtml = message;
        this$0.runOnUiThread(new Audioplayer_1591541863_d2d2721244$19(this$0));
    }
}
