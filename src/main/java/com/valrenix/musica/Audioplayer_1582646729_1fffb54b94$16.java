/*
 * This MediaTools listener is bound to one player and audio item. It hands track info to
 * Audioplayer.handleTrackInfo and keeps the error message only for the not-found and unreadable
 * codes.
 */
package com.valrenix.musica;

/**
 * Receives the MPEG infos of an audio item.
 */
final class Audioplayer_1582646729_1fffb54b94$16 implements MediaTools.Listener {
    final Audioplayer player;
    final AudioItem audioItem;

    Audioplayer_1582646729_1fffb54b94$16(Audioplayer player, AudioItem audioItem) {
        this.player = player;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackInfo) {
        Audioplayer.handleTrackInfo(player, this.audioItem, trackInfo);
    }

    @Override
    public final void onError(String message, int code) {
        // Error codes other than these two are ignored, and the player's errorMessage is left
        // unchanged.
        if (code == MediaTools.ERROR_NOT_FOUND || code == MediaTools.ERROR_UNREADABLE) {
            player.errorMessage = message;
        }
    }
}
