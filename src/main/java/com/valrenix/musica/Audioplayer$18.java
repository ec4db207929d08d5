/*
 * Removes dialog 3, clears and resets the player's track info state, then shows dialog 2 for one
 * AudioItem. Only the item's title and path are filled in; artist, album, genre and comment are
 * left empty.
 */
package com.valrenix.musica;

final class Audioplayer$18 implements Runnable {
  final Audioplayer player;
    final AudioItem item;

    Audioplayer$18(Audioplayer audioplayer, AudioItem audioitem) {
        player = audioplayer;
        item = audioitem;
    }

    @Override
    public final void run() {
        player.removeDialog(3);
        Audioplayer.clearTrackInfo(player);
        Audioplayer.resetTrackInfoDialog(player);
        player.infoTitle = item.title;
        player.infoArtist = "";
        player.infoAlbum = "";
        player.infoGenre = "";
        player.infoComment = "";
        player.infoPath = item.path;
        Audioplayer.updateInfoText(player);
        player.trackInfoShown = true;
        player.showDialog(2);
    }
}
