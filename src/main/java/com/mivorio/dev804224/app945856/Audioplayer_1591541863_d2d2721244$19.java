package com.mivorio.dev804224.app945856;

import android.widget.Toast;

final class Audioplayer_1591541863_d2d2721244$19 implements Runnable {
    final Audioplayer_1591541863_d2d2721244 this$0;

    Audioplayer_1591541863_d2d2721244$19(Audioplayer_1591541863_d2d2721244 audioplayer)
    {
        this$0 = audioplayer;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is dismissed before the toast appears.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
