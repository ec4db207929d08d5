/*
 * Callback for a MediaTools lookup on one AudioItem; it passes the track info back to the
 * Audioplayer that started the lookup.
 */
package com.valrenix.musica;

final class Audioplayer_1582646348_1f7e371473$16
  implements MediaTools.Listener
{
  final Audioplayer outer;
  final AudioItem item;

  Audioplayer_1582646348_1f7e371473$16(Audioplayer outer, AudioItem item)
  {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void onError(String message, int code)
  {
    // Only not-found and unreadable errors store their message on the player; any other code is
    // ignored.
    if ((code == MediaTools.ERROR_NOT_FOUND) || (code == MediaTools.ERROR_UNREADABLE))
      this.outer.errorMessage = message;
  }

  @Override
  public final void onTrackInfo(TrackInfo2 trackInfo)
  {
    Audioplayer.handleTrackInfo(this.outer, this.item, trackInfo);
  }
}
