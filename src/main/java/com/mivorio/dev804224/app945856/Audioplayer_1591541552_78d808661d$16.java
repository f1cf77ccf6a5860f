package com.mivorio.dev804224.app945856;

/**
 * Passes the loaded AudioInfo for the captured item on to access$2900.
 */
final class Audioplayer_1591541552_78d808661d$16 implements AudioLoader.LoadListener {
    final /* synthetic */ Audioplayer_1591541552_78d808661d this$0;
    final /* synthetic */ AudioItem val$item;

    Audioplayer_1591541552_78d808661d$16(Audioplayer_1591541552_78d808661d audioplayer_1591541552_78d808661d, AudioItem audioItem) {
        this.this$0 = audioplayer_1591541552_78d808661d;
        this.val$item = audioItem;
    }

    @Override
    public final void onLoaded(AudioInfo info) {
        this.this$0.showTrackInfo(this.val$item, info);
    }

    @Override
    public final void onError(String message, int result) {
        // Only results -3 and -1 store the message in lastBadHtml; any other error result is
        // dropped.
        if (result == -3 || result == -1) {
            this.this$0.lastBadHtml = message;
        }
        this.this$0.runOnUiThread(new Audioplayer_1591541552_78d808661d$19(this.this$0));
    }
}
