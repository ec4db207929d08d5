/*
 * Shows the info dialog with only the item's title and path when no track info is used. It removes
 * dialog 3 and clears the other fields to empty strings.
 */
package com.valrenix.musica;

final class Audioplayer_1582646729_1fffb54b94$18 implements Runnable {
    final Audioplayer player;
    final AudioItem audioItem;

    Audioplayer_1582646729_1fffb54b94$18(Audioplayer player, AudioItem audioItem) {
        this.player = player;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        player.removeDialog(3);
        Audioplayer.clearTrackInfo(player);
        // Unlike the listener path, the dialog is reset before the fields are filled.
        Audioplayer.resetTrackInfoDialog(player);
        player.infoTitle = this.audioItem.title;
        player.infoArtist = "";
        player.infoAlbum = "";
        player.infoGenre = "";
        player.infoComment = "";
        player.infoPath = this.audioItem.path;
        Audioplayer.updateInfoText(player);
        player.trackInfoShown = true;
        player.showDialog(2);
    }
}
