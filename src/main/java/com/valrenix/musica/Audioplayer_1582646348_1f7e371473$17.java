package com.valrenix.musica;

final class Audioplayer_1582646348_1f7e371473$17
  implements DialogCallback
{
  final Audioplayer_1582646348_1f7e371473 outer;
  final AudioItem item;

  Audioplayer_1582646348_1f7e371473$17(Audioplayer_1582646348_1f7e371473 paramAudioplayer_1582646348_1f7e371473, AudioItem paramAudioItem)
  {
    this.outer = paramAudioplayer_1582646348_1f7e371473;
    this.item = paramAudioItem;
  }

  /**
   * Removes dialog 3 before showing dialog 2. A null result gets empty strings instead of null for
   * artist, album and genre.
   */
  @Override
  public final void onResult(TrackInfo paramTrackInfo)
  {
    this.outer.removeDialog(3);
    this.outer.clearTrackInfo();
    this.outer.trackTitle = this.item.title;
    if (paramTrackInfo != null)
    {
      this.outer.trackArtist = paramTrackInfo.artist;
      this.outer.trackAlbum = paramTrackInfo.album;
      this.outer.trackGenre = paramTrackInfo.genre;
    }
    else
    {
      this.outer.trackArtist = "";
      this.outer.trackAlbum = "";
      this.outer.trackGenre = "";
    }
    // The comment is always cleared, because TrackInfo supplies none here.
    this.outer.trackComment = "";
    this.outer.trackPath = this.item.path;
    this.outer.updateInfoViews();
    this.outer.showTrackInfo = true;
    this.outer.resetPlayback();
    this.outer.showDialog(2);
  }
}
