package com.valrenix.musica;

final class Audioplayer_1582646591_98a13a03b6$18
  implements Runnable
{
  final Audioplayer_1582646591_98a13a03b6 this$0;
  final AudioItem item;

  Audioplayer_1582646591_98a13a03b6$18(Audioplayer_1582646591_98a13a03b6 activity, AudioItem item)
  {
    this.this$0 = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    // Fallback path: opens the editor with only the title and path, with no track info.
    this.this$0.removeDialog(3);
    Audioplayer_1582646591_98a13a03b6.cancelTrackInfoLookup(this.this$0);
    // Runs before the fields are set, unlike the listener path, which prepares the dialog after
    // applying the values.
    Audioplayer_1582646591_98a13a03b6.prepareEditDialog(this.this$0);
    this.this$0.editTitle = this.item.title;
    this.this$0.editArtist = "";
    this.this$0.editAlbum = "";
    this.this$0.editGenre = "";
    this.this$0.editComment = "";
    this.this$0.editPath = this.item.path;
    Audioplayer_1582646591_98a13a03b6.applyEditValues(this.this$0);
    this.this$0.editPending = true;
    this.this$0.showDialog(2);
  }
}
