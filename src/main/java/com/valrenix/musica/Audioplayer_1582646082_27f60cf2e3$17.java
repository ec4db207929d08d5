/*
 * Fills the player's info fields for one audio item from a TrackInfo result, refreshes the info
 * text and opens dialog 2 after removing dialog 3; a null result leaves genre, artist and album
 * blank.
 */
package com.valrenix.musica;

final class Audioplayer_1582646082_27f60cf2e3$17 implements TrackInfoListener {

    final Audioplayer this$0;
    final AudioItem audioItem;

    Audioplayer_1582646082_27f60cf2e3$17(Audioplayer audioplayer, AudioItem audioitem) {
        super();
        this.this$0 = audioplayer;
        this.audioItem = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        this.this$0.removeDialog(3);
        Audioplayer.clearTrackInfo(this.this$0);
        // Title and path always come from the audio item, and the comment is always cleared,
        // whatever the lookup returned.
        this.this$0.infoTitle = audioItem.title;
        if (trackinfo != null) {
            this.this$0.infoGenre = trackinfo.genre;
            this.this$0.infoArtist = trackinfo.artist;
            this.this$0.infoAlbum = trackinfo.album;
        } else {
            this.this$0.infoGenre = "";
            this.this$0.infoArtist = "";
            this.this$0.infoAlbum = "";
        }
        this.this$0.infoComment = "";
        this.this$0.infoPath = audioItem.path;
        Audioplayer.updateInfoText(this.this$0);
        // The ready flag is set only after the view is refreshed, so resetTrackInfoDialog sees a complete
        // set of fields.
        this.this$0.trackInfoShown = true;
        Audioplayer.resetTrackInfoDialog(this.this$0);
        this.this$0.showDialog(2);
    }
}
