package com.valrenix.musica;

final class Audioplayer_1582646641_645d82c3cd$16 implements MediaTools.TrackListener {
    final Audioplayer_1582646641_645d82c3cd this$0;

    final AudioItem item;

    Audioplayer_1582646641_645d82c3cd$16(final Audioplayer_1582646641_645d82c3cd this$0, final AudioItem item) {
	this.this$0 = this$0;
	this.item = item;
    }

    @Override
    public final void onItemLoaded(LoadedItem loadedItem) {
	Audioplayer_1582646641_645d82c3cd.access$3300(this.this$0, this.item, loadedItem);
    }

    @Override
    public final void onStatus(String filename, int code) {
	// Only codes -3 and -1 record the failed filename; other codes are ignored.
	if (code == -3 || code == -1) {
	    this.this$0.failedFilename = filename;
	}
    }
}
