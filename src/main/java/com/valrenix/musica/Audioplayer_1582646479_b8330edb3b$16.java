/*
 * Forwards one audio item's track info to Audioplayer.handleTrackInfo. On an error, it stores the
 * message in the activity's errorMessage only for the not-found or unreadable codes and ignores
 * every other code.
 */
package com.valrenix.musica;

final class Audioplayer_1582646479_b8330edb3b$16 implements MediaTools.Listener {
    final Audioplayer activity;
    final AudioItem audioItem;

    Audioplayer_1582646479_b8330edb3b$16(Audioplayer activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackInfo) {
        Audioplayer.handleTrackInfo(this.activity, this.audioItem, trackInfo);
    }

    @Override
    public final void onError(String message, int code) {
        if (code == MediaTools.ERROR_NOT_FOUND || code == MediaTools.ERROR_UNREADABLE) {
            this.activity.errorMessage = message;
        }
    }
}
