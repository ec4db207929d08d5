package com.valrenix.musica;

/**
 * Receives the MPEG infos of an audio item.
 */
final class Audioplayer_1582646729_1fffb54b94$16 implements MediaTools.Listener {
    final Audioplayer_1582646729_1fffb54b94 player;
    final AudioItem audioItem;

    Audioplayer_1582646729_1fffb54b94$16(Audioplayer_1582646729_1fffb54b94 player, AudioItem audioItem) {
        this.player = player;
        this.audioItem = audioItem;
    }

    @Override
    public final void onLoaded(TrackInfo2 trackInfo2) {
        player.onMpegInfoLoaded(this.audioItem, trackInfo2);
    }

    @Override
    public final void onError(String str, int i) {
        // Only codes -3 and -1 keep their message; other error codes are ignored and leave the
        // last stored message.
        if (i == -3 || i == -1) {
            player.trackInfoError = str;
        }
    }
}
