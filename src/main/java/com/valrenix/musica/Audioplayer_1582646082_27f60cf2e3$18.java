package com.valrenix.musica;

/**
 * Fallback that shows dialog 2 with only the item name and path when no track info is available.
 */
final class Audioplayer_1582646082_27f60cf2e3$18 implements Runnable {

    final Audioplayer_1582646082_27f60cf2e3 this$0;
    final AudioItem val$audioItem;

    Audioplayer_1582646082_27f60cf2e3$18(Audioplayer_1582646082_27f60cf2e3 audioplayer, AudioItem audioitem) {
        super();
        this.this$0 = audioplayer;
        this.val$audioItem = audioitem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audioplayer_1582646082_27f60cf2e3.resetTrackFields(this.this$0);
        // Unlike the info callback, the display is updated before the fields are filled, so it
        // shows the reset state.
        Audioplayer_1582646082_27f60cf2e3.updateDisplay(this.this$0);
        this.this$0.trackName = val$audioItem.name;
        this.this$0.infoTitle = "";
        this.this$0.infoArtist = "";
        this.this$0.infoAlbum = "";
        this.this$0.infoExtra = "";
        this.this$0.trackPath = val$audioItem.path;
        Audioplayer_1582646082_27f60cf2e3.refreshTrackView(this.this$0);
        this.this$0.trackInfoReady = true;
        this.this$0.showDialog(2);
    }
}
