package com.valrenix.musica;

final class Audioplayer_1582646348_1f7e371473$16
  implements MediaTools.TrackListener
{
  final Audioplayer_1582646348_1f7e371473 outer;
  final AudioItem item;

  Audioplayer_1582646348_1f7e371473$16(Audioplayer_1582646348_1f7e371473 paramAudioplayer_1582646348_1f7e371473, AudioItem paramAudioItem)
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
      this.outer.trackErrorMessage = paramString;
  }

  @Override
  public final void onLoaded(LoadedItem paramLoadedItem)
  {
    this.outer.onTrackLoaded(this.item, paramLoadedItem);
  }
}
