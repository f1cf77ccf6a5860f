/*
 * Removes dialog 3 and shows a long toast saying track info could not be fetched; the load
 * listener posts it to the UI thread.
 */
package com.mivorio.dev804224.app945856;

import android.widget.Toast;

final class Audioplayer_1591543433_ae252c243b_TrackInfoErrorRunnable implements Runnable {
    final Audioplayer_1591543433_ae252c243b player;

    Audioplayer_1591543433_ae252c243b_TrackInfoErrorRunnable(Audioplayer_1591543433_ae252c243b player) {
        this.player = player;
    }

    @Override
    public final void run() {
        player.removeDialog(3);
        Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
