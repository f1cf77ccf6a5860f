/*
 * Closes dialog 3 and opens dialog 2 for one item, writing the activity's shared track info fields
 * and its showingTrackInfo flag directly; the activity and item are fixed at construction and only
 * read when run.
 */
package com.mivorio.dev804224.app945856;

/**
 * Shows dialog 2 with only the item's title and description. Every other track info field is
 * cleared.
 */
final class Audioplayer_1591543889_52e5f03c04_TrackInfoFallbackRunnable implements Runnable {
  final Audioplayer_1591543889_52e5f03c04 activity;
  final AudioItem item;

  Audioplayer_1591543889_52e5f03c04_TrackInfoFallbackRunnable(Audioplayer_1591543889_52e5f03c04 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    activity.removeDialog(3);
    activity.resetTrackInfoView();
    activity.updateTrackInfoDisplay();
    activity.trackInfoTitle = item.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    // Comes after all six fields are set, the same order the track info callback uses on its
    // success path.
    activity.applyTrackInfoView();
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }
}
