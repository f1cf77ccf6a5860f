/*
 * Runnable for a failed track-info lookup that closes dialog 3 and then shows a long toast saying
 * the info could not be fetched.
 */
package com.mivorio.dev804224.app945856;

import android.widget.Toast;

final class Audioplayer_1591541552_78d808661d_TrackInfoErrorRunnable implements Runnable {
    final Audioplayer_1591541552_78d808661d owner;

    Audioplayer_1591541552_78d808661d_TrackInfoErrorRunnable(Audioplayer_1591541552_78d808661d owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // The owner activity serves as the Toast context.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
