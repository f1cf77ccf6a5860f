/*
 * Runs on the UI thread when track info can't be loaded: it removes dialog 3 and shows a long
 * toast, using the player as context.
 */
package com.mivorio.dev804224.app945856;

import android.widget.Toast;

final class Audioplayer_1591541344_4a7cc97d8b_TrackInfoErrorRunnable implements Runnable {
    final Audioplayer_1591541344_4a7cc97d8b player;

    Audioplayer_1591541344_4a7cc97d8b_TrackInfoErrorRunnable(Audioplayer_1591541344_4a7cc97d8b player) {
        this.player = player;
    }

    @Override
    public final void run() {
        player.removeDialog(3);
        Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
