package com.valrenix.musica;

final class Audioplayer_1582646479_b8330edb3b$18 implements Runnable {
    final Audioplayer_1582646479_b8330edb3b activity;
    final AudioItem audioItem;

    Audioplayer_1582646479_b8330edb3b$18(Audioplayer_1582646479_b8330edb3b activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        // Fallback with no track metadata: the text fields are blanked, and the path and duration
        // still come from the item before dialog 2 opens.
        this.activity.removeDialog(3);
        Audioplayer_1582646479_b8330edb3b.access$5300(this.activity);
        Audioplayer_1582646479_b8330edb3b.access$5500(this.activity);
        this.activity.infoPath = this.audioItem.path;
        this.activity.infoTitle = "";
        this.activity.infoArtist = "";
        this.activity.infoAlbum = "";
        this.activity.infoComment = "";
        this.activity.infoDuration = this.audioItem.duration;
        Audioplayer_1582646479_b8330edb3b.access$5100(this.activity);
        this.activity.infoPending = true;
        this.activity.showDialog(2);
    }
}
