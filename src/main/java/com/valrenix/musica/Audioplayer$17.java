/*
 * When a TrackInfo arrives, fills the Audioplayer's info fields for one AudioItem and shows dialog
 * 2, after removing dialog 3. A null TrackInfo still opens the dialog, with the title and path
 * taken from the item and the artist, album and genre left empty.
 */
package com.valrenix.musica;

final class Audioplayer$17 implements TrackInfoListener {
  final Audioplayer player;
    final AudioItem item;

    Audioplayer$17(Audioplayer audioplayer, AudioItem audioitem) {
        player = audioplayer;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        player.removeDialog(3);
        Audioplayer.clearTrackInfo(player);
        player.infoTitle = item.title;
        if (trackinfo != null) {
            player.infoArtist = trackinfo.artist;
            player.infoAlbum = trackinfo.album;
            player.infoGenre = trackinfo.genre;
        } else {
            player.infoArtist = "";
            player.infoAlbum = "";
            player.infoGenre = "";
        }
        player.infoComment = "";
        player.infoPath = item.path;
        Audioplayer.updateInfoText(player);
        player.trackInfoShown = true;
        Audioplayer.resetTrackInfoDialog(player);
        player.showDialog(2);
    }
}
