package com.valrenix.musica;

final class Audioplayer_1582646591_98a13a03b6$17 implements TrackInfoListener
{
  final Audioplayer_1582646591_98a13a03b6 this$0;
  final AudioItem item;

  Audioplayer_1582646591_98a13a03b6$17(Audioplayer_1582646591_98a13a03b6 activity, AudioItem item)
  {
    this.this$0 = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // Closes dialog 3 and stops the lookup before the edit dialog opens, so a late result cannot
    // fire twice.
    this.this$0.removeDialog(3);
    Audioplayer_1582646591_98a13a03b6.cancelTrackInfoLookup(this.this$0);
    this.this$0.editTitle = this.item.title;
    // A null result still opens the editor, with blank artist, album and genre.
    if (trackInfo != null)
    {
      this.this$0.editArtist = trackInfo.artist;
      this.this$0.editAlbum = trackInfo.album;
      this.this$0.editGenre = trackInfo.genre;
    }
    else
    {
      this.this$0.editArtist = "";
      this.this$0.editAlbum = "";
      this.this$0.editGenre = "";
    }
    this.this$0.editComment = "";
    this.this$0.editPath = this.item.path;
    Audioplayer_1582646591_98a13a03b6.applyEditValues(this.this$0);
    // Set after the values are applied so the edit dialog fills in from them when it is shown.
    this.this$0.editPending = true;
    Audioplayer_1582646591_98a13a03b6.prepareEditDialog(this.this$0);
    this.this$0.showDialog(2);
  }
}
