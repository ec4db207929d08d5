package com.valrenix.musica;

/**
 * Fills the track fields from the returned info, or blanks them when info is null, then swaps
 * dialog 3 for dialog 2.
 */
final class Audioplayer_1582646082_27f60cf2e3$17 implements DialogCallback {

    final Audioplayer_1582646082_27f60cf2e3 this$0;
    final AudioItem val$audioItem;

    Audioplayer_1582646082_27f60cf2e3$17(Audioplayer_1582646082_27f60cf2e3 audioplayer, AudioItem audioitem) {
        super();
        this.this$0 = audioplayer;
        this.val$audioItem = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        this.this$0.removeDialog(3);
        // Fields are reset first so nothing from the previous track survives when trackinfo is
        // null.
        Audioplayer_1582646082_27f60cf2e3.resetTrackFields(this.this$0);
        this.this$0.trackName = val$audioItem.name;
        if (trackinfo != null) {
            this.this$0.infoTitle = trackinfo.title;
            this.this$0.infoArtist = trackinfo.artist;
            this.this$0.infoAlbum = trackinfo.album;
        } else {
            this.this$0.infoTitle = "";
            this.this$0.infoArtist = "";
            this.this$0.infoAlbum = "";
        }
        this.this$0.infoExtra = "";
        this.this$0.trackPath = val$audioItem.path;
        Audioplayer_1582646082_27f60cf2e3.refreshTrackView(this.this$0);
        // The ready flag is set only after the view is refreshed, so updateDisplay sees a complete
        // set of fields.
        this.this$0.trackInfoReady = true;
        Audioplayer_1582646082_27f60cf2e3.updateDisplay(this.this$0);
        this.this$0.showDialog(2);
    }
}
