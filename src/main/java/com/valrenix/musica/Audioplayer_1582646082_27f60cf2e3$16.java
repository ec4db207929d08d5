package com.valrenix.musica;

/**
 * Passes loaded tracks on to the player and keeps only error codes -3 and -1 as the shown error
 * message.
 */
final class Audioplayer_1582646082_27f60cf2e3$16 implements MediaTools.Listener {

    final Audioplayer this$0;
    final AudioItem val$audioItem;

    Audioplayer_1582646082_27f60cf2e3$16(Audioplayer audioplayer, AudioItem audioitem) {
        super();
        this.this$0 = audioplayer;
        this.val$audioItem = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 loadeditem) {
        Audioplayer.access$3300(this.this$0, val$audioItem, loadeditem);
    }

    @Override
    public final void onError(String s, int i) {
        // Other error codes are dropped and leave errorMessage unchanged.
        if (i == -3 || i == -1) {
            this.this$0.errorMessage = s;
        }
    }
}
