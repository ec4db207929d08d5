/*
 * Passes track info for one audio item from MediaTools back to the player through handleTrackInfo,
 * and records an error message on the player for the not-found and unreadable codes.
 */
package com.valrenix.musica;

final class Audioplayer_1582646082_27f60cf2e3$16 implements MediaTools.Listener {

    final Audioplayer this$0;
    final AudioItem audioItem;

    Audioplayer_1582646082_27f60cf2e3$16(Audioplayer audioplayer, AudioItem audioitem) {
        super();
        this.this$0 = audioplayer;
        this.audioItem = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackInfo) {
        Audioplayer.handleTrackInfo(this.this$0, audioItem, trackInfo);
    }

    @Override
    public final void onError(String message, int code) {
        // Any other error code is dropped and errorMessage stays as it was.
        if (code == MediaTools.ERROR_NOT_FOUND || code == MediaTools.ERROR_UNREADABLE) {
            this.this$0.errorMessage = message;
        }
    }
}
