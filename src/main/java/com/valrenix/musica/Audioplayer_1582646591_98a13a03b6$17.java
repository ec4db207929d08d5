package com.valrenix.musica;

final class Audioplayer_1582646591_98a13a03b6$17 implements TrackInfoListener
{
  final Audioplayer this$0;
  final AudioItem item;

  Audioplayer_1582646591_98a13a03b6$17(Audioplayer activity, AudioItem item)
  {
    this.this$0 = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // Closes dialog 3 and clears the old track info before the info dialog opens.
    this.this$0.removeDialog(3);
    Audioplayer.clearTrackInfo(this.this$0);
    this.this$0.infoTitle = this.item.title;
    // A null result still opens the info dialog, with blank artist, album and genre.
    if (trackInfo != null)
    {
      this.this$0.infoArtist = trackInfo.artist;
      this.this$0.infoAlbum = trackInfo.album;
      this.this$0.infoGenre = trackInfo.genre;
    }
    else
    {
      this.this$0.infoArtist = "";
      this.this$0.infoAlbum = "";
      this.this$0.infoGenre = "";
    }
    this.this$0.infoComment = "";
    this.this$0.infoPath = this.item.path;
    Audioplayer.updateInfoText(this.this$0);
    // Set after the values are applied so the info dialog fills in from them when it is shown.
    this.this$0.trackInfoShown = true;
    Audioplayer.resetTrackInfoDialog(this.this$0);
    this.this$0.showDialog(2);
  }
}
