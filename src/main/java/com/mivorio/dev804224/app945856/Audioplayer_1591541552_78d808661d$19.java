package com.mivorio.dev804224.app945856;

import android.widget.Toast;

final class Audioplayer_1591541552_78d808661d$19 implements Runnable {
    final /* synthetic */ Audioplayer_1591541552_78d808661d this$0;

    Audioplayer_1591541552_78d808661d$19(Audioplayer_1591541552_78d808661d audioplayer_1591541552_78d808661d) {
        this.this$0 = audioplayer_1591541552_78d808661d;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
