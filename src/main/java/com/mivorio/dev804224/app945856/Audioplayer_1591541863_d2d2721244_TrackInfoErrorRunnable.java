/*
 * Runnable for a failed track-info lookup: it removes dialog 3, then shows a long toast with the
 * unable_to_get_track_info message, using the owner activity as its context.
 */
package com.mivorio.dev804224.app945856;

import android.widget.Toast;

final class Audioplayer_1591541863_d2d2721244_TrackInfoErrorRunnable implements Runnable {
    final Audioplayer_1591541863_d2d2721244 owner;

    Audioplayer_1591541863_d2d2721244_TrackInfoErrorRunnable(Audioplayer_1591541863_d2d2721244 owner)
    {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // Dialog 3 is dismissed before the toast appears.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
