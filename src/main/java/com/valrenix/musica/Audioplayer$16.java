/*
 * Bridges a MediaTools lookup for one AudioItem back to its Audioplayer: track info goes to the
 * player's static handleTrackInfo along with the captured item, while errors may set the player's
 * errorMessage.
 */
package com.valrenix.musica;

final class Audioplayer$16 implements MediaTools.Listener {
  final Audioplayer player;
    final AudioItem item;

    Audioplayer$16(Audioplayer audioplayer, AudioItem audioitem) {
        player = audioplayer;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackInfo) {
        Audioplayer.handleTrackInfo(player, item, trackInfo);
    }

    @Override
    public final void onError(String message, int code) {
        // Only ERROR_NOT_FOUND and ERROR_UNREADABLE store the message; all other codes are ignored.
        if (code == MediaTools.ERROR_NOT_FOUND || code == MediaTools.ERROR_UNREADABLE)
            player.errorMessage = message;
    }
}
