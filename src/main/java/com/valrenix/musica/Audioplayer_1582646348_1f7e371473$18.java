package com.valrenix.musica;

final class Audioplayer_1582646348_1f7e371473$18
  implements Runnable
{
  final Audioplayer_1582646348_1f7e371473 outer;
  final AudioItem item;

  Audioplayer_1582646348_1f7e371473$18(Audioplayer_1582646348_1f7e371473 paramAudioplayer_1582646348_1f7e371473, AudioItem paramAudioItem)
  {
    this.outer = paramAudioplayer_1582646348_1f7e371473;
    this.item = paramAudioItem;
  }

  /**
   * Used when no track info is available. It shows the same dialog as the $17 callback, but only
   * the title and path are filled in.
   */
  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    this.outer.clearTrackInfo();
    // resetPlayback runs before the fields are set, which is the opposite order to $17.
    this.outer.resetPlayback();
    this.outer.trackTitle = this.item.title;
    this.outer.trackArtist = "";
    this.outer.trackAlbum = "";
    this.outer.trackGenre = "";
    this.outer.trackComment = "";
    this.outer.trackPath = this.item.path;
    this.outer.updateInfoViews();
    this.outer.showTrackInfo = true;
    this.outer.showDialog(2);
  }
}
