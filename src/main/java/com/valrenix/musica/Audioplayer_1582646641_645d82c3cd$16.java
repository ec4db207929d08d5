package com.valrenix.musica;

final class Audioplayer_1582646641_645d82c3cd$16 implements MediaTools.Listener {
    final Audioplayer this$0;

    final AudioItem item;

    Audioplayer_1582646641_645d82c3cd$16(final Audioplayer this$0, final AudioItem item) {
	this.this$0 = this$0;
	this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 loadedItem) {
	Audioplayer.access$3300(this.this$0, this.item, loadedItem);
    }

    @Override
    public final void onError(String message, int code) {
	// Only codes -3 and -1 record the error message; other codes are ignored.
	if (code == -3 || code == -1) {
	    this.this$0.errorMessage = message;
	}
    }
}
