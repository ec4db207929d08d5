package com.valrenix.musica;

final class Audioplayer_1582646769_95fc3e5f74$18
    implements Runnable
{

    /**
     * Fallback path when there is no track info: it shows the same info dialog with only the title
     * and path filled in.
     */
    final Audioplayer this$0;
    final AudioItem item;

    Audioplayer_1582646769_95fc3e5f74$18(Audioplayer audioplayer, AudioItem audioitem)
    {
        this$0 = audioplayer;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Audioplayer.clearTrackInfo(this$0);
        // The helper calls here come in a different order than in $17 (resetTrackInfoDialog before the
        // fields are set). Reordering them could change what the dialog shows.
        Audioplayer.resetTrackInfoDialog(this$0);
        this$0.infoTitle = item.title;
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoGenre = "";
        this$0.infoComment = "";
        this$0.infoPath = item.path;
        Audioplayer.updateInfoText(this$0);
        this$0.trackInfoShown = true;
        this$0.showDialog(2);
    }
}
