package com.valrenix.musica;

final class Audioplayer_1582646769_95fc3e5f74$16 implements MediaTools.Listener {

    final Audioplayer this$0;
    final AudioItem item;

    Audioplayer_1582646769_95fc3e5f74$16(Audioplayer audioplayer, AudioItem audioitem)
    {
        this$0 = audioplayer;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 baseitem)
    {
        Audioplayer.access$3300(this$0, item, baseitem);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only status codes -3 and -1 replace errorMessage. Every other code is ignored.
        if(i == -3 || i == -1)
            this$0.errorMessage = s;
    }
}
