/*
 * Shows the info dialog for one audio item with only its title and path, leaving genre, artist,
 * album and comment blank.
 */
package com.valrenix.musica;

final class Audioplayer_1582646082_27f60cf2e3$18 implements Runnable {

    final Audioplayer this$0;
    final AudioItem audioItem;

    Audioplayer_1582646082_27f60cf2e3$18(Audioplayer audioplayer, AudioItem audioitem) {
        super();
        this.this$0 = audioplayer;
        this.audioItem = audioitem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audioplayer.clearTrackInfo(this.this$0);
        // Unlike the TrackInfo listener, this resets the dialog before the fields are filled and
        // before trackInfoShown is set.
        Audioplayer.resetTrackInfoDialog(this.this$0);
        this.this$0.infoTitle = audioItem.title;
        this.this$0.infoGenre = "";
        this.this$0.infoArtist = "";
        this.this$0.infoAlbum = "";
        this.this$0.infoComment = "";
        this.this$0.infoPath = audioItem.path;
        Audioplayer.updateInfoText(this.this$0);
        this.this$0.trackInfoShown = true;
        this.this$0.showDialog(2);
    }
}
