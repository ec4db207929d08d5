/*
 * Fills the player's info fields for one audio item from the delivered track info and then shows
 * dialog 2. The title and path always come from the item and the comment is cleared. A null
 * trackInfo leaves artist, album and genre empty.
 */
package com.valrenix.musica;

final class Audioplayer_1582646729_1fffb54b94$17 implements TrackInfoListener {
    final Audioplayer player;
    final AudioItem audioItem;

    Audioplayer_1582646729_1fffb54b94$17(Audioplayer player, AudioItem audioItem) {
        this.player = player;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // The progress dialog is removed and the old track info cleared before filling fields.
        player.removeDialog(3);
        Audioplayer.clearTrackInfo(player);
        player.infoTitle = this.audioItem.title;
        // Empty strings are used instead of nulls, so updateInfoText always gets text values.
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
        Audioplayer.updateInfoText(player);
        player.trackInfoShown = true;
        // The dialog is reset only after the fields are filled and trackInfoShown is set, just
        // before dialog 2 is shown.
        Audioplayer.resetTrackInfoDialog(player);
        player.showDialog(2);
    }
}
