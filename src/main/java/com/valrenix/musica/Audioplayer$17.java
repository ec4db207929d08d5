package com.valrenix.musica;

final class Audioplayer$17 implements TrackInfoListener {
  final Audioplayer this$0;
    final AudioItem item;

    Audioplayer$17(Audioplayer audioplayer, AudioItem audioitem) {
        this$0 = audioplayer;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Closes dialog 3 before filling the info fields and showing dialog 2.
        this$0.removeDialog(3);
        Audioplayer.clearTrackInfo(this$0);
        this$0.infoTitle = item.title;
        if (trackinfo != null) {
            this$0.infoArtist = trackinfo.artist;
            this$0.infoAlbum = trackinfo.album;
            this$0.infoGenre = trackinfo.genre;
        } else {
            // Without track info the fields are blanked, so values from an earlier track are not
            // shown.
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
            this$0.infoGenre = "";
        }
        this$0.infoComment = "";
        this$0.infoPath = item.path;
        Audioplayer.updateInfoText(this$0);
        // Set before showDialog so the dialog is seen as showing track info.
        this$0.trackInfoShown = true;
        Audioplayer.resetTrackInfoDialog(this$0);
        this$0.showDialog(2);
    }
}
