package com.valrenix.musica;

final class Audioplayer$16 implements MediaTools.Listener {
  final Audioplayer this$0;
    final AudioItem val$item;

    Audioplayer$16(Audioplayer audioplayer, AudioItem audioitem) {
        this$0 = audioplayer;
        val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackinfo2) {
        // Passes the track info back to the player together with the item it was requested for.
        Audioplayer.access$3300(this$0, val$item, trackinfo2);
    }

    @Override
    public final void onError(String s, int i) {
        // Only error codes -3 and -1 store the message; all other codes are ignored.
        if (i == -3 || i == -1)
            this$0.errorMessage = s;
    }
}
