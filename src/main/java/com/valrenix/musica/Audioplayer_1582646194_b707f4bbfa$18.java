/*
 * Opens the info dialog for an item with no track details. It takes the same steps as the
 * listener, but artist, album, genre and comment stay blank, so only the item's title and path are
 * shown.
 */
package com.valrenix.musica;

final class Audioplayer_1582646194_b707f4bbfa$18 implements Runnable {

        final Audioplayer player;

        final AudioItem item;

        Audioplayer_1582646194_b707f4bbfa$18(Audioplayer player, AudioItem item) {
            this.player = player;
            this.item = item;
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
            // trackInfoShown is set before dialog 2 opens, as in the listener.
            player.trackInfoShown = true;
            player.showDialog(2);
        }
    }
