/*
 * Receives track info for one AudioItem and fills the player's info fields from it, using empty
 * strings when the info is null. It then refreshes the info text and shows dialog 2.
 */
package com.valrenix.musica;

final class Audioplayer_1582646641_645d82c3cd$17 implements TrackInfoListener {
    final Audioplayer this$0;
    final AudioItem item;

    Audioplayer_1582646641_645d82c3cd$17(final Audioplayer this$0, final AudioItem item) {
	this.this$0 = this$0;
	this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is removed first, so it is gone before dialog 2 opens.
        this.this$0.removeDialog(3);
	Audioplayer.clearTrackInfo(this.this$0);
	this.this$0.infoTitle = this.item.title;

	if (trackInfo != null) {
	    this.this$0.infoGenre = trackInfo.genre;
	    this.this$0.infoArtist = trackInfo.artist;
	    this.this$0.infoAlbum = trackInfo.album;
	} else {
	    this.this$0.infoGenre = "";
	    this.this$0.infoArtist = "";
	    this.this$0.infoAlbum = "";
	}

	// The comment field is always cleared, whether or not track info arrived.
	this.this$0.infoComment = "";
	this.this$0.infoPath = this.item.path;
		Audioplayer.updateInfoText(this.this$0);
		this.this$0.trackInfoShown = true;
		Audioplayer.resetTrackInfoDialog(this.this$0);
	this.this$0.showDialog(2);
    }
}
