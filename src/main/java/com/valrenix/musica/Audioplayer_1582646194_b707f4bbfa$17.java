/*
 * Fills the player's track-info fields from a TrackInfo result and opens the info dialog. It
 * removes dialog 3 and clears the old info, copies title and path from the AudioItem and artist,
 * album and genre from the result, then refreshes the text and shows dialog 2.
 */
package com.valrenix.musica;

final class Audioplayer_1582646194_b707f4bbfa$17 implements TrackInfoListener {

        final Audioplayer player;

        final AudioItem item;

        Audioplayer_1582646194_b707f4bbfa$17(Audioplayer player, AudioItem item) {
            this.player = player;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            player.removeDialog(3);
            Audioplayer.clearTrackInfo(player);
            player.infoTitle = item.title;
            // A null result still opens the dialog, with artist, album and genre left empty.
            if (trackInfo != null) {
                player.infoArtist = trackInfo.artist;
                player.infoAlbum = trackInfo.album;
                player.infoGenre = trackInfo.genre;
            } else {
                player.infoArtist = "";
                player.infoAlbum = "";
                player.infoGenre = "";
            }
            // The comment field is always blank here, whatever the result holds.
            player.infoComment = "";
            player.infoPath = item.path;
            Audioplayer.updateInfoText(player);
            player.trackInfoShown = true;
            // Here the dialog is reset after updateInfoText, while the Runnable fallback resets it
            // before.
            Audioplayer.resetTrackInfoDialog(player);
            player.showDialog(2);
        }
    }
