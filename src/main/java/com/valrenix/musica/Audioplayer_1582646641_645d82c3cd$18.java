/*
 * Runnable that fills the player's info fields with only the item's title and path and blank
 * metadata, then shows dialog 2. Unlike the listener in $17, it resets the info dialog before
 * assigning fields rather than after updating the text.
 */
package com.valrenix.musica;

final class Audioplayer_1582646641_645d82c3cd$18 implements Runnable {
    final Audioplayer this$0;
    final AudioItem item;

    Audioplayer_1582646641_645d82c3cd$18(final Audioplayer this$0, final AudioItem item) {
	this.this$0 = this$0;
	this.item = item;
    }

    @Override
    public final void run() {
	// Dialog 3 is removed before any field changes, matching the order in $17.
	this.this$0.removeDialog(3);
	Audioplayer.clearTrackInfo(this.this$0);
	Audioplayer.resetTrackInfoDialog(this.this$0);
	this.this$0.infoTitle = this.item.title;
	this.this$0.infoGenre = "";
	this.this$0.infoArtist = "";
	this.this$0.infoAlbum = "";
	this.this$0.infoComment = "";
	this.this$0.infoPath = this.item.path;
		Audioplayer.updateInfoText(this.this$0);
		this.this$0.trackInfoShown = true;
	this.this$0.showDialog(2);
    }
}
