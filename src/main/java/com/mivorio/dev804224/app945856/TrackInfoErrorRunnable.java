/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string;
 * TrackLoadListener posts it to the UI thread.
 */
package com.mivorio.dev804224.app945856;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audioplayer_1591543064_71f6fbb660 owner;
    TrackInfoErrorRunnable(Audioplayer_1591543064_71f6fbb660 owner) { this.owner = owner; }
    @Override
    public void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
