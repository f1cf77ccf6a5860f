/*
 * Relays audio loading results to the activity: a successful load passes the item and its
 * AudioInfo to showTrackInfo. On error it may record the failing URL in lastBadStreamUrl,
 * depending on the code.
 */
package com.mivorio.dev804224.app945856;

final class Audioplayer_1591543889_52e5f03c04_TrackLoadListener implements AudioLoader.LoadListener {
  final Audioplayer_1591543889_52e5f03c04 activity;
  final AudioItem item;

  Audioplayer_1591543889_52e5f03c04_TrackLoadListener(Audioplayer_1591543889_52e5f03c04 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onLoaded(AudioInfo audioInfo)
  {
    activity.showTrackInfo(item, audioInfo);
  }
  
  @Override
  public final void onError(String url, int code)
  {
    // Only codes ERROR_NOT_7HTML and ERROR_HTTP keep the URL. Any other error is ignored.
    if ((code == AudioLoader.ERROR_NOT_7HTML) || (code == AudioLoader.ERROR_HTTP))
    {
      activity.lastBadStreamUrl = url;
    }
    // Posted to the UI thread for every error code, not only the two that record the URL.
    activity.runOnUiThread(new Audioplayer_1591543889_52e5f03c04_TrackInfoErrorRunnable(activity));
  }
}
