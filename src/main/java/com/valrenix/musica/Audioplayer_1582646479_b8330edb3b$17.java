package com.valrenix.musica;

final class Audioplayer_1582646479_b8330edb3b$17 implements TrackInfoListener {
    final Audioplayer activity;
    final AudioItem audioItem;

    Audioplayer_1582646479_b8330edb3b$17(Audioplayer activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Closes dialog 3 and fills the info fields. A null trackInfo leaves genre, artist and
        // album empty, and the path and title come from the audio item.
        this.activity.removeDialog(3);
        Audioplayer.clearTrackInfo(this.activity);
        this.activity.infoPath = this.audioItem.path;
        if (trackInfo != null) {
            this.activity.infoGenre = trackInfo.genre;
            this.activity.infoArtist = trackInfo.artist;
            this.activity.infoAlbum = trackInfo.album;
        } else {
            this.activity.infoGenre = "";
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
        }
        this.activity.infoComment = "";
        this.activity.infoTitle = this.audioItem.title;
        Audioplayer.updateInfoText(this.activity);
        // The trackInfoShown flag is set before dialog 2 is shown.
        this.activity.trackInfoShown = true;
        Audioplayer.resetTrackInfoDialog(this.activity);
        this.activity.showDialog(2);
    }
}
