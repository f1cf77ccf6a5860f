/*
 * Fills the activity's track-info fields when track info arrives: it removes dialog 3, resets the
 * view, then takes the title and description from the item and artist, album and year from
 * trackInfo, using empty strings when trackInfo is null. The fields are set between
 * resetTrackInfoView and applyTrackInfoView, after which the display is updated and dialog 2 is
 * shown.
 */
package com.mivorio.dev804224.app945856;

final class Audioplayer_1591543889_52e5f03c04_TrackInfoCallbackListener implements TrackInfoCallback {
  final Audioplayer_1591543889_52e5f03c04 activity;
  final AudioItem item;

  Audioplayer_1591543889_52e5f03c04_TrackInfoCallbackListener(Audioplayer_1591543889_52e5f03c04 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    activity.removeDialog(3);
    activity.resetTrackInfoView();
    activity.trackInfoTitle = item.title;
    if (trackInfo != null)
    {
      activity.trackInfoArtist = trackInfo.artist;
      activity.trackInfoAlbum = trackInfo.album;
      activity.trackInfoYear = trackInfo.year;
    }
    else
    {
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.applyTrackInfoView();
    activity.showingTrackInfo = true;
    activity.updateTrackInfoDisplay();
    activity.showDialog(2);
  }
}
