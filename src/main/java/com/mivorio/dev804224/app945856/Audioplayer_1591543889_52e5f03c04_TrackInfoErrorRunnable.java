/*
 * Removes dialog 3 on the activity and shows a long toast with the unable_to_get_track_info
 * string.
 */
package com.mivorio.dev804224.app945856;

import android.widget.Toast;

final class Audioplayer_1591543889_52e5f03c04_TrackInfoErrorRunnable implements Runnable {
  final Audioplayer_1591543889_52e5f03c04 activity;

  Audioplayer_1591543889_52e5f03c04_TrackInfoErrorRunnable(Audioplayer_1591543889_52e5f03c04 activity)
  {
    this.activity = activity;
  }
  
  @Override
  public final void run()
  {
    activity.removeDialog(3);
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
