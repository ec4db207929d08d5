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
    public final void onTrackInfo(TrackInfo2 trackInfo2) {
        Audioplayer.access$3300(player, this.audioItem, trackInfo2);
    }

    @Override
    public final void onError(String str, int i) {
        // Only codes -3 and -1 keep their message; other error codes are ignored and leave the
        // last stored message.
        if (i == -3 || i == -1) {
            player.errorMessage = str;
        }
    }
}
