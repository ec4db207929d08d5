/*
 * Passes track info for one AudioItem from MediaTools on to Audioplayer.handleTrackInfo. It keeps
 * an error message on the player only for the not-found and unreadable codes.
 */
package com.valrenix.musica;

final class Audioplayer_1582646194_b707f4bbfa$16 implements MediaTools.Listener {

        final Audioplayer player;

        final AudioItem item;

        Audioplayer_1582646194_b707f4bbfa$16(Audioplayer player, AudioItem item) {
            this.player = player;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo2 trackInfo) {
            Audioplayer.handleTrackInfo(player, item,  trackInfo);
        }

        @Override
        public final void onError(String message, int code) {
            // Only codes -3 and -1 keep their message; any other message is dropped.
            if ((code == MediaTools.ERROR_NOT_FOUND) || (code == MediaTools.ERROR_UNREADABLE)) {
                // Other codes leave the player's earlier errorMessage unchanged.
                player.errorMessage = message;
            }
        }
    }
