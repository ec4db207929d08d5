/*
 * Listener bound to one Audioplayer and one AudioItem; it passes track info to
 * Audioplayer.handleTrackInfo, and keeps an error message only for the not-found or unreadable
 * codes.
 */
package com.valrenix.musica;

final class Audioplayer_1582646591_98a13a03b6$16 implements MediaTools.Listener
{
  final Audioplayer this$0;
  final AudioItem item;

  Audioplayer_1582646591_98a13a03b6$16(Audioplayer activity, AudioItem item)
  {
    this.this$0 = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo2 trackInfo)
  {
    Audioplayer.handleTrackInfo(this.this$0, this.item, trackInfo);
  }

  @Override
  public final void onError(String message, int code)
  {
    if ((code == MediaTools.ERROR_NOT_FOUND) || (code == MediaTools.ERROR_UNREADABLE))
      this.this$0.errorMessage = message;
  }
}
