/*
 * Runnable bound to one Audioplayer and one AudioItem that clears earlier track info and shows
 * dialog 2 with only the item's title and path.
 */
package com.valrenix.musica;

final class Audioplayer_1582646591_98a13a03b6$18
  implements Runnable
{
  final Audioplayer this$0;
  final AudioItem item;

  Audioplayer_1582646591_98a13a03b6$18(Audioplayer activity, AudioItem item)
  {
    this.this$0 = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    // Fallback path: opens the info dialog with only the title and path, with no track info.
    this.this$0.removeDialog(3);
    Audioplayer.clearTrackInfo(this.this$0);
    // Here the dialog reset comes before the fields are filled, not after them as in the
    // track-info callback.
    Audioplayer.resetTrackInfoDialog(this.this$0);
    this.this$0.infoTitle = this.item.title;
    this.this$0.infoArtist = "";
    this.this$0.infoAlbum = "";
    this.this$0.infoGenre = "";
    this.this$0.infoComment = "";
    this.this$0.infoPath = this.item.path;
    Audioplayer.updateInfoText(this.this$0);
    this.this$0.trackInfoShown = true;
    this.this$0.showDialog(2);
  }
}
