package com.valrenix.musica;

final class Audioplayer$18 implements Runnable {
  final Audioplayer this$0;
    final AudioItem item;

    Audioplayer$18(Audioplayer audioplayer, AudioItem audioitem) {
        this$0 = audioplayer;
        item = audioitem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Audioplayer.clearTrackInfo(this$0);
        Audioplayer.resetTrackInfoDialog(this$0);
        this$0.infoTitle = item.title;
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoGenre = "";
        this$0.infoComment = "";
        this$0.infoPath = item.path;
        Audioplayer.updateInfoText(this$0);
        this$0.trackInfoShown = true;
        this$0.showDialog(2);
    }
}
