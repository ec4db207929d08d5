package com.valrenix.musica;

final class Audioplayer_1582646641_645d82c3cd$17 implements DialogCallback {
    final Audioplayer_1582646641_645d82c3cd this$0;
    final AudioItem item;

    Audioplayer_1582646641_645d82c3cd$17(final Audioplayer_1582646641_645d82c3cd this$0, final AudioItem item) {
	this.this$0 = this$0;
	this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is closed before dialog 2 opens, with the fields it reads already filled in.
        this.this$0.removeDialog(3);
	Audioplayer_1582646641_645d82c3cd.access$5300(this.this$0);
	this.this$0.itemTitle = this.item.title;

	if (trackInfo != null) {
	    this.this$0.infoTitle = trackInfo.title;
	    this.this$0.infoArtist = trackInfo.artist;
	    this.this$0.infoAlbum = trackInfo.album;
	} else {
	    this.this$0.infoTitle = "";
	    this.this$0.infoArtist = "";
	    this.this$0.infoAlbum = "";
	}

	this.this$0.infoNotes = "";
	this.this$0.itemDescription = this.item.description;
		Audioplayer_1582646641_645d82c3cd.access$5100(this.this$0);
		this.this$0.trackInfoShown = true;
		Audioplayer_1582646641_645d82c3cd.access$5500(this.this$0);
	this.this$0.showDialog(2);
    }
}
