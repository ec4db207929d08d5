/*
 * Fills the player's track-info fields from a TrackInfo result for one item, then swaps dialog 3
 * for dialog 2.
 */
package com.valrenix.musica;

final class Audioplayer_1582646348_1f7e371473$17
  implements TrackInfoListener
{
  final Audioplayer outer;
  final AudioItem item;

  Audioplayer_1582646348_1f7e371473$17(Audioplayer outer, AudioItem item)
  {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.outer.removeDialog(3);
    Audioplayer.clearTrackInfo(this.outer);
    this.outer.infoTitle = this.item.title;
    // A null result still shows the dialog, with artist, album and genre blank; title and path
    // always come from the item.
    if (trackInfo != null)
    {
      this.outer.infoArtist = trackInfo.artist;
      this.outer.infoAlbum = trackInfo.album;
      this.outer.infoGenre = trackInfo.genre;
    }
    else
    {
      this.outer.infoArtist = "";
      this.outer.infoAlbum = "";
      this.outer.infoGenre = "";
    }
    this.outer.infoComment = "";
    this.outer.infoPath = this.item.path;
    // All info fields are set before updateInfoText runs, so the text is built from this item's
    // values.
    Audioplayer.updateInfoText(this.outer);
    this.outer.trackInfoShown = true;
    Audioplayer.resetTrackInfoDialog(this.outer);
    this.outer.showDialog(2);
  }
}
