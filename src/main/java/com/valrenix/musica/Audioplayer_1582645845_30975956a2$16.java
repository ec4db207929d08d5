/*
 * Relays a MediaTools result for one AudioItem to the player that created it: track info goes to
 * Audioplayer.handleTrackInfo together with the item.
 */
package com.valrenix.musica;

final class Audioplayer_1582645845_30975956a2_16 implements MediaTools.Listener {
    final Audioplayer mPlayer;
    final AudioItem mItem;

    Audioplayer_1582645845_30975956a2_16(final Audioplayer owner, AudioItem item) {
        this.mPlayer = owner;
        this.mItem = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo2 trackInfo) {
        Audioplayer.handleTrackInfo(this.mPlayer, this.mItem, trackInfo);
    }

    @Override
    public final void onError(final String message, final int code) {
        // Only not-found and unreadable errors store their message on the player; other codes are
        // ignored.
        if ((code == MediaTools.ERROR_NOT_FOUND) || (code == MediaTools.ERROR_UNREADABLE)) {
            this.mPlayer.errorMessage = message;
        }
    }
}
