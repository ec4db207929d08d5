package com.valrenix.musica;

final class Audioplayer_1582646479_b8330edb3b$17 implements TrackInfoListener {
    final Audioplayer_1582646479_b8330edb3b activity;
    final AudioItem audioItem;

    Audioplayer_1582646479_b8330edb3b$17(Audioplayer_1582646479_b8330edb3b activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Closes dialog 3 and fills the info fields. A null trackInfo leaves title, artist and
        // album empty, and the path and duration come from the audio item.
        this.activity.removeDialog(3);
        Audioplayer_1582646479_b8330edb3b.access$5300(this.activity);
        this.activity.infoPath = this.audioItem.path;
        if (trackInfo != null) {
            this.activity.infoTitle = trackInfo.title;
            this.activity.infoArtist = trackInfo.artist;
            this.activity.infoAlbum = trackInfo.album;
        } else {
            this.activity.infoTitle = "";
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
        }
        this.activity.infoComment = "";
        this.activity.infoDuration = this.audioItem.duration;
        Audioplayer_1582646479_b8330edb3b.access$5100(this.activity);
        // The pending flag is set before dialog 2 is shown.
        this.activity.infoPending = true;
        Audioplayer_1582646479_b8330edb3b.access$5500(this.activity);
        this.activity.showDialog(2);
    }
}
