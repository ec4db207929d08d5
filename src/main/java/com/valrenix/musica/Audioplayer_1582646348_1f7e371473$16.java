package com.valrenix.musica;

final class Audioplayer_1582646348_1f7e371473$16
  implements MediaTools.Listener
{
  final Audioplayer outer;
  final AudioItem item;

  Audioplayer_1582646348_1f7e371473$16(Audioplayer paramAudioplayer_1582646348_1f7e371473, AudioItem paramAudioItem)
  {
    this.outer = paramAudioplayer_1582646348_1f7e371473;
    this.item = paramAudioItem;
  }

  /**
   * Only codes -3 and -1 store the message. All other codes are ignored.
   */
  @Override
  public final void onError(String paramString, int paramInt)
  {
    if ((paramInt == -3) || (paramInt == -1))
      this.outer.errorMessage = paramString;
  }

  @Override
  public final void onTrackInfo(TrackInfo2 paramTrackInfo2)
  {
    Audioplayer.access$3300(this.outer, this.item, paramTrackInfo2);
  }
}
