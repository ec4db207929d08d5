package com.valrenix.musica;

final class Audioplayer_1582646769_95fc3e5f74$16 implements TrackLoader.TrackListener {

    final Audioplayer_1582646769_95fc3e5f74 this$0;
    final AudioItem item;

    Audioplayer_1582646769_95fc3e5f74$16(Audioplayer_1582646769_95fc3e5f74 audioplayer, AudioItem audioitem)
    {
        this$0 = audioplayer;
        item = audioitem;
    }

    @Override
    public final void onLoaded(LoadedItem baseitem)
    {
        Audioplayer_1582646769_95fc3e5f74.access$3300(this$0, item, baseitem);
    }

    @Override
    public final void onStatus(String s, int i)
    {
        // Only status codes -3 and -1 replace statusMessage. Every other code is ignored.
        if(i == -3 || i == -1)
            this$0.statusMessage = s;
    }
}
