package com.valrenix.musica;

final class Audioplayer_1582646348_1f7e371473$17
  implements TrackInfoListener
{
  final Audioplayer outer;
  final AudioItem item;

  Audioplayer_1582646348_1f7e371473$17(Audioplayer paramAudioplayer_1582646348_1f7e371473, AudioItem paramAudioItem)
  {
    this.outer = paramAudioplayer_1582646348_1f7e371473;
    this.item = paramAudioItem;
  }

  /**
   * Removes dialog 3 before showing dialog 2. A null result gets empty strings instead of null for
   * artist, album and genre.
   */
  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    this.outer.removeDialog(3);
    Audioplayer.access$5300(this.outer);
    this.outer.infoTitle = this.item.title;
    if (paramTrackInfo != null)
    {
      this.outer.infoArtist = paramTrackInfo.artist;
      this.outer.infoAlbum = paramTrackInfo.album;
      this.outer.infoGenre = paramTrackInfo.genre;
    }
    else
    {
      this.outer.infoArtist = "";
      this.outer.infoAlbum = "";
      this.outer.infoGenre = "";
    }
    // The comment is always cleared, because TrackInfo supplies none here.
    this.outer.infoComment = "";
    this.outer.infoPath = this.item.path;
    Audioplayer.access$5100(this.outer);
    this.outer.trackInfoShown = true;
    Audioplayer.access$5500(this.outer);
    this.outer.showDialog(2);
  }
}
