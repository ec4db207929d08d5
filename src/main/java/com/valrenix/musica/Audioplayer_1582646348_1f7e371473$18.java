/*
 * Shows the same info dialog as the TrackInfo callback without any track info: only title and path
 * come from the item, and every other field is blank.
 */
package com.valrenix.musica;

final class Audioplayer_1582646348_1f7e371473$18
  implements Runnable
{
  final Audioplayer outer;
  final AudioItem item;

  Audioplayer_1582646348_1f7e371473$18(Audioplayer outer, AudioItem item)
  {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    Audioplayer.clearTrackInfo(this.outer);
    // resetTrackInfoDialog runs before the fields are set, which is the opposite order to $17.
    Audioplayer.resetTrackInfoDialog(this.outer);
    this.outer.infoTitle = this.item.title;
    this.outer.infoArtist = "";
    this.outer.infoAlbum = "";
    this.outer.infoGenre = "";
    this.outer.infoComment = "";
    this.outer.infoPath = this.item.path;
    Audioplayer.updateInfoText(this.outer);
    // trackInfoShown is set before showDialog(2), as in the TrackInfo path.
    this.outer.trackInfoShown = true;
    this.outer.showDialog(2);
  }
}
