package com.valrenix.musica;

final class Audioplayer_1582646591_98a13a03b6$16 implements MediaTools.Listener
{
  final Audioplayer_1582646591_98a13a03b6 this$0;
  final AudioItem item;

  Audioplayer_1582646591_98a13a03b6$16(Audioplayer_1582646591_98a13a03b6 activity, AudioItem item)
  {
    this.this$0 = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfoLoaded(TrackInfo2 trackInfo)
  {
    Audioplayer_1582646591_98a13a03b6.handleTrackInfo(this.this$0, this.item, trackInfo);
  }

  @Override
  public final void onStatus(String message, int code)
  {
    // Only codes -3 and -1 are kept as the lookup error; any other status code is ignored.
    if ((code == -3) || (code == -1))
      this.this$0.lookupError = message;
  }
}
