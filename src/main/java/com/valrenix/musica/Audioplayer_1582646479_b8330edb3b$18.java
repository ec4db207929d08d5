package com.valrenix.musica;

final class Audioplayer_1582646479_b8330edb3b$18 implements Runnable {
    final Audioplayer activity;
    final AudioItem audioItem;

    Audioplayer_1582646479_b8330edb3b$18(Audioplayer activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        // Fallback with no track metadata: the text fields are blanked, and the path and title
        // still come from the item before dialog 2 opens.
        this.activity.removeDialog(3);
        Audioplayer.clearTrackInfo(this.activity);
        Audioplayer.resetTrackInfoDialog(this.activity);
        this.activity.infoPath = this.audioItem.path;
        this.activity.infoGenre = "";
        this.activity.infoArtist = "";
        this.activity.infoAlbum = "";
        this.activity.infoComment = "";
        this.activity.infoTitle = this.audioItem.title;
        Audioplayer.updateInfoText(this.activity);
        this.activity.trackInfoShown = true;
        this.activity.showDialog(2);
    }
}
