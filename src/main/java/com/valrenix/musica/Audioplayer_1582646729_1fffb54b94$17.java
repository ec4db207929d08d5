package com.valrenix.musica;

final class Audioplayer_1582646729_1fffb54b94$17 implements TrackInfoListener {
    final Audioplayer_1582646729_1fffb54b94 player;
    final AudioItem audioItem;

    Audioplayer_1582646729_1fffb54b94$17(Audioplayer_1582646729_1fffb54b94 player, AudioItem audioItem) {
        this.player = player;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // The progress dialog is removed and the request stopped before filling fields, so a late
        // callback cannot reopen it.
        player.removeDialog(3);
        player.stopTrackInfoRequest();
        player.infoTitle = this.audioItem.title;
        if (trackInfo != null) {
            player.infoArtist = trackInfo.artist;
            player.infoAlbum = trackInfo.album;
            player.infoGenre = trackInfo.genre;
        } else {
            player.infoArtist = "";
            player.infoAlbum = "";
            player.infoGenre = "";
        }
        player.infoComment = "";
        player.infoPath = this.audioItem.path;
        player.updateTrackInfoViews();
        player.trackInfoShown = true;
        player.resetTrackInfoDialog();
        player.showDialog(2);
    }
}
