package com.valrenix.musica;

final class Audioplayer_1582646769_95fc3e5f74$18
    implements Runnable
{

    /**
     * Fallback path when there is no track info: it shows the same info dialog with only the title
     * and URL filled in.
     */
    final Audioplayer_1582646769_95fc3e5f74 this$0;
    final AudioItem item;

    Audioplayer_1582646769_95fc3e5f74$18(Audioplayer_1582646769_95fc3e5f74 audioplayer, AudioItem audioitem)
    {
        this$0 = audioplayer;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Audioplayer_1582646769_95fc3e5f74.access$5300(this$0);
        // The helper calls here come in a different order than in $17 (access$5500 before the
        // fields are set). Reordering them could change what the dialog shows.
        Audioplayer_1582646769_95fc3e5f74.access$5500(this$0);
        this$0.infoTitle = item.title;
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoGenre = "";
        this$0.infoComment = "";
        this$0.infoUrl = item.url;
        Audioplayer_1582646769_95fc3e5f74.access$5100(this$0);
        this$0.showingInfo = true;
        this$0.showDialog(2);
    }
}
